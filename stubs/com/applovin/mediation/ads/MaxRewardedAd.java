package com.applovin.mediation.ads;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppLovin MAX's rewarded ad: one instance per unit (see FullscreenAd). {@link #rewardOnShow}
 * false closes the next shows without a reward.
 */
public class MaxRewardedAd extends FullscreenAd {
    /** Whether a show earns its reward before it is hidden (a test may set false). */
    public static volatile boolean rewardOnShow = true;

    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String unitId) {
        super(unitId);
    }

    public static synchronized MaxRewardedAd getInstance(String unitId, Activity activity) {
        return instances.computeIfAbsent(unitId, MaxRewardedAd::new);
    }
}
