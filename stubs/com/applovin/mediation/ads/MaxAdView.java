package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

/**
 * Stand-in for AppLovin MAX's banner view: a plain view of one unit that loads after a short
 * delay on the main looper and reports loaded, then the ad's revenue to the revenue listener, unless destroyed first; it draws nothing.
 */
public class MaxAdView extends FrameLayout {
    private final String unitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String customData;
    private boolean destroyed;

    public MaxAdView(String unitId, Activity activity) {
        super(activity);
        this.unitId = unitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public void startAutoRefresh() {
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            MaxAd ad = FullscreenAd.ad(unitId, customData);
            if (destroyed) return;
            if (listener != null) listener.onAdLoaded(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        }, FullscreenAd.LOAD_DELAY_MS);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
