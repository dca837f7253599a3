package com.google.android.gms.ads;

/** Stand-in for AdMob's load callback. */
public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
