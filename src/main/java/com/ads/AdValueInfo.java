/*
 * Ad info derived from an AdValue. The price is converted from micros to currency units, and the
 * precision type is stored as text, which getCreativeId returns.
 */
package com.ads;

import com.google.android.gms.ads.AdValue;

/**
 * Ad info built from an [AdValue]: price in currency units and precision type.
 */
public final class AdValueInfo extends BaseAdInfo {

    public final AdValue adValue;
    public final String placementName = "";
    public final double price;
    public final String precision;

    public AdValueInfo(BaseAdLoader loader, AdValue adValue) {
        super(loader);
        StringDecoder.decode(new byte[]{}, new byte[]{});
        this.adValue = adValue;
        // Micros divided by one million, so 2,500,000 micros gives 2.5; a null AdValue gives 0.0.
        this.price = adValue != null ? adValue.getValueMicros() / 1e6 : 0.0;
        // Null when no AdValue was given; otherwise it is the precision type's int written as
        // text.
        this.precision = adValue != null ? String.valueOf(adValue.getPrecisionType()) : null;
    }

    @Override
    public String getNetworkName() {
        return StringDecoder.decode(new byte[]{}, new byte[]{});
    }

    @Override
    public String getPlacement() {
        return placementName;
    }

    @Override
    public String getCreativeId() {
        return precision;
    }

    @Override
    public double getPrice() {
        return price;
    }

    public AdValue getAdValue() {
        return adValue;
    }
}
