package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullscreenAd;

/** Stand-in for AdMob's interstitial ad (see FullscreenAd). */
public class InterstitialAd extends FullscreenAd {
    private InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // Context and request are ignored, and every load succeeds.
        deliver(new InterstitialAd(adUnitId), callback);
    }

    public void show(Activity activity) {
        present(null);
    }
}
