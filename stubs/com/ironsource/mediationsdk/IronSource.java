package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ironSource's mediation SDK (legacy static API): init, which completes at once, the
 * activity's resume and pause (nothing to do), and the rewarded video (manual load) and interstitial. An ad loads
 * after a short delay on the main looper; a show reports opened, the impression, then (rewarded)
 * the reward and closed, one step per main-looper turn. {@link #rewardOnShow} false closes the
 * next rewarded shows without a reward.
 */
public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    /** Whether a rewarded show earns its reward before it closes (a test may set false). */
    public static volatile boolean rewardOnShow = true;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<ImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();
    private static volatile String appKey;
    private static RewardedVideoManualListener rewardedListener;
    private static InterstitialListener interstitialListener;
    private static boolean rewardedReady;
    private static boolean interstitialReady;

    public static void init(Activity activity, String key, InitializationListener listener, AD_UNIT... units) {
        appKey = key;
        if (listener != null) listener.onInitializationComplete();
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    public static void setManualLoadRewardedVideo(RewardedVideoManualListener listener) {
        rewardedListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedReady;
    }

    public static void loadRewardedVideo() {
        MAIN.postDelayed(() -> {
            rewardedReady = true;
            rewardedListener.onRewardedVideoAdReady();
        }, 500);
    }

    /**
     * The show goes ahead even when no video is ready and onRewardedVideoAdShowFailed is never
     * called, where ironSource reports a show failure.
     */
    public static void showRewardedVideo(String placementName) {
        rewardedReady = false;
        // An empty placement, with no reward name or amount, unlike ironSource's placement.
        Placement placement = new Placement();
        MAIN.post(rewardedListener::onRewardedVideoAdOpened);
        MAIN.post(() -> impression("rewarded_video", placementName));
        if (rewardOnShow) MAIN.post(() -> rewardedListener.onRewardedVideoAdRewarded(placement));
        MAIN.post(rewardedListener::onRewardedVideoAdClosed);
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void loadInterstitial() {
        MAIN.postDelayed(() -> {
            interstitialReady = true;
            interstitialListener.onInterstitialAdReady();
        }, 500);
    }

    /**
     * Also shows when no interstitial is ready, with no onInterstitialAdShowFailed call.
     */
    public static void showInterstitial() {
        interstitialReady = false;
        MAIN.post(interstitialListener::onInterstitialAdOpened);
        MAIN.post(interstitialListener::onInterstitialAdShowSucceeded);
        MAIN.post(() -> impression("interstitial", "DefaultInterstitial"));
        MAIN.post(interstitialListener::onInterstitialAdClosed);
    }

    private static void impression(String adUnit, String placement) {
        ImpressionData data = new ImpressionData(adUnit, placement, appKey + "_" + adUnit);
        for (ImpressionDataListener l : impressionListeners) l.onImpressionSuccess(data);
    }
}
