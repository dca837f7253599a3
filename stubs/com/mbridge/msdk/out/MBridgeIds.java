package com.mbridge.msdk.out;

/** Stand-in for Mintegral's ids of an ad: placement and unit. */
public class MBridgeIds {
    private final String placementId;
    private final String unitId;

    public MBridgeIds(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public String getUnitId() {
        return unitId;
    }
}
