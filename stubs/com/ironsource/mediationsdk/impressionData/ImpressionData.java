package com.ironsource.mediationsdk.impressionData;

/** Stand-in for ironSource's impression-level data: ad unit, placement, instance and revenue. */
public class ImpressionData {
    private final String adUnit;
    private final String placement;
    private final String instanceId;

    public ImpressionData(String adUnit, String placement, String instanceId) {
        this.adUnit = adUnit;
        this.placement = placement;
        this.instanceId = instanceId;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getPlacement() {
        return placement;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Double getRevenue() {
        // Always 0.0, with the precision UNDISCLOSED, where ironSource reports the impression's
        // estimated revenue.
        return 0.0;
    }

    public String getPrecision() {
        return "UNDISCLOSED";
    }

    @Override
    public String toString() {
        return adUnit + "," + placement + "," + instanceId;
    }
}
