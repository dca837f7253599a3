package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Part of the AdMob stand-in: the common part of its full-screen ads (app open, interstitial,
 * rewarded). An ad is delivered to its load callback after a short delay on the main looper; a
 * show reports showed, then its paid value (none, 0 micros) to the paid-event listener, then
 * (rewarded ads) the reward, then dismissed, one step per main-looper turn. A shown ad can't be
 * shown again. {@link #rewardOnShow} false closes rewarded shows without a reward.
 */
public abstract class FullscreenAd {
    public static final long LOAD_DELAY_MS = 500;
    /** Whether a rewarded show earns its reward before it is dismissed (a test may set false). */
    public static volatile boolean rewardOnShow = true;

    protected static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private OnPaidEventListener onPaidEventListener;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected FullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    protected static <T extends FullscreenAd> void deliver(T ad, AdLoadCallback<T> callback) {
        // Every load here succeeds after a fixed delay, without a request going out. AdMob's real
        // loads go over the network and can fail.
        MAIN.postDelayed(() -> callback.onAdLoaded(ad), LOAD_DELAY_MS);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    protected void present(OnUserEarnedRewardListener reward) {
        FullScreenContentCallback cb = fullScreenContentCallback;
        // With no content callback set, this stub shows nothing and grants no reward. AdMob shows
        // the ad anyway.
        if (cb == null) return;
        if (shown) {
            MAIN.post(() -> cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.")));
            return;
        }
        shown = true;
        MAIN.post(cb::onAdShowedFullScreenContent);
        OnPaidEventListener paid = onPaidEventListener;
        if (paid != null) MAIN.post(() -> paid.onPaidEvent(new AdValue(0)));
        if (reward != null && rewardOnShow) {
            MAIN.post(() -> reward.onUserEarnedReward(new com.google.android.gms.ads.rewarded.RewardItem()));
        }
        MAIN.post(cb::onAdDismissedFullScreenContent);
    }
}
