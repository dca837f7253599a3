package com.ads;

// Runtime metadata of a shown ad.
public interface AdInfo {
    String getFormat();
    double getPrice();
    String getRequestId();
    String getNetworkName();
    String getCreativeId();
    String getSessionId();
    String getPlacement();
}
