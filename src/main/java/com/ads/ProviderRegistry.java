package com.ads;

import java.util.List;

import kotlin.collections.CollectionsKt;

// Supplies the ad providers; optional providers are added when their flag
// is set and they are configured.
public final class ProviderRegistry {

    public static final ProviderRegistry instance = new ProviderRegistry();

    public final BaseAdLoader getAppOpenLoader() {
        return AppOpenAdManager.companion.getInstance();
    }

    public final ViewBinder getBannerBinder() {
        return AppLovinBanner.companion.getInstance();
    }

    public final List<BaseAdLoader> getInterstitialLoaders() {
        List<BaseAdLoader> list = CollectionsKt.mutableListOf(
            MaxInterstitialLoader.companion.getInstance());
        if (RemoteConfig.trackingEnabled && AdMobInterstitial.Companion.isConfigured()) {
            list.add(AdMobInterstitial.Companion.getInstance());
        }
        if (RemoteConfig.crashReportingEnabled
            && InterstitialAdController.companion.isConfigured()) {
            list.add(InterstitialAdController.companion.getInstance());
        }
        return list;
    }

    public final List<BaseAdLoader> getRewardedLoaders() {
        List<BaseAdLoader> list = CollectionsKt.mutableListOf(
            RewardedAdLoader.Companion.getInstance());
        if (RemoteConfig.trackingEnabled && RewardedAdProvider.Companion.isConfigured()) {
            list.add(RewardedAdProvider.Companion.getInstance());
        }
        if (RemoteConfig.crashReportingEnabled
            && RewardAdProvider.companion.isConfigured()) {
            list.add(RewardAdProvider.companion.getInstance());
        }
        return list;
    }
}
