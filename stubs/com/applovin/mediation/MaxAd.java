package com.applovin.mediation;

/** Stand-in for AppLovin MAX's loaded ad: its unit, the network that filled it and its revenue. */
public interface MaxAd {
    String getAdUnitId();

    String getNetworkName();

    String getNetworkPlacement();

    double getRevenue();

    String getRevenuePrecision();
}
