package com.google.android.gms.ads;

/** Stand-in for AdMob's paid value of an impression. */
public class AdValue {
    private final long valueMicros;

    public AdValue(long valueMicros) {
        this.valueMicros = valueMicros;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public int getPrecisionType() {
        return 0;
    }

    public String getCurrencyCode() {
        // Always USD in this stub; the real AdValue gives the currency the impression was paid in.
        return "USD";
    }
}
