/*
 * Wraps the AppLovin MAX SDK as AdPlatform implementations for interstitial and rewarded ads.
 * initSdk sets user consent and the mediation provider, then starts SDK initialization. The config
 * functions build a LoadRequest only when the session holds a unit id. Each platform creates one
 * ad object on its first load and attaches a listener that shares its loadCallback and
 * showCallback slots. It then either reports an already-ready ad at once or keeps the AdHolder in
 * loadCallback while the SDK loads.
 */
package com.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

internal object MaxPlatform {
    const val providerName: String = "max"

    @Volatile
    private var initialized = false

    /**
     * Returns null when the session's interstitial unit id is empty; the second LoadRequest
     * argument evaluates to 1,200,000.
     */
    fun interstitialConfig(): GuardAdManager.LoadRequest? =
        if (SdkState.session.adInterUnionId.isEmpty()) null
        else GuardAdManager.LoadRequest(MaxInterstitialPlatform(), 20 * 60 * 1000)

    fun rewardedConfig(): GuardAdManager.LoadRequest? =
        if (SdkState.session.adRewardUnionId.isEmpty()) null
        else GuardAdManager.LoadRequest(MaxRewardedPlatform(), 20 * 60 * 1000)

    fun initSdk() {
        Napier.d { "PlatformMax initSDK" }
        AppLovinPrivacySettings.setHasUserConsent(true, ActivityHolder.currentActivity)
        AppLovinSdk.getInstance(ActivityHolder.appContext).mediationProvider = providerName
        // The flag is set before initializeSdk is called, so isInitialized reports true as soon as
        // initialization is requested, not only once onSdkInitialized runs.
        initialized = true
        AppLovinSdk.initializeSdk(ActivityHolder.appContext, ::onSdkInitialized)
    }

    /**
     * The completion callback only logs the country code from the configuration.
     */
    private fun onSdkInitialized(config: AppLovinSdkConfiguration) {
        Napier.d {
            "PlatformMax initialized - ${config.countryCode}"
        }
    }

    /**
     * When AdsManager.isEnabled is true, returns ("max", ad unit id); otherwise it returns the
     * mediated network name and placement. A null ad gives empty strings in either branch.
     */
    fun getNetworkInfo(ad: MaxAd?): Pair<String, String> =
        if (AdsManager.isEnabled)
            providerName to (ad?.adUnitId ?: "")
        else (ad?.networkName ?: "") to (ad?.networkPlacement ?: "")

    /**
     * unionId is read from the session when this instance is created, so later session changes do
     * not reach it.
     */
    private class MaxInterstitialPlatform : AdPlatform {
        override fun isSimulated(): Boolean =
            false

        override val unionId: String = SdkState.session.adInterUnionId
        override val providerName: String = MaxPlatform.providerName
        // These slots are shared with PlatformMaxInterListener: loadCallback holds the AdHolder
        // while loadAd is pending, and showCallback holds the one being shown.
        val loadCallback = atomic<AdHolder?>(null)
        val showCallback = atomic<AdHolder?>(null)

        private var interstitial: MaxInterstitialAd? = null

        override fun isInitialized(): Boolean =
            initialized

        override fun load(vad: AdHolder) {
            if (unionId.isEmpty()) {
                vad.sendEvent(VideoEventType.VideoPlatformLoadError, Exception("unionId empty"))
                return
            }
            // Reuses the cached ad object; only the first load builds one for the current activity
            // and attaches a single listener for both revenue and ad callbacks.
            val ad = interstitial ?: MaxInterstitialAd(unionId, ActivityHolder.currentActivity)
                .also {
                    PlatformMaxInterListener(loadCallback, showCallback).let { listener: PlatformMaxInterListener ->
                        it.setRevenueListener(listener)
                        it.setListener(listener)
                    }
                }
            interstitial = ad
            // A ready ad is reported at once, and loadCallback is cleared so the listener holds no
            // AdHolder from an earlier load.
            if (ad.isReady) {
                loadCallback.value = null
                vad.sendEvent(VideoEventType.VideoPlatformLoad, true)
            } else {
                loadCallback.value = vad
                ad.loadAd()
            }
        }

        override fun show(vad: AdHolder) {
            val ad = interstitial
            // Show fails with VideoPlatformShowError when load never ran or the ad is not ready;
            // otherwise the holder goes into showCallback before showAd, so the listener can reach
            // it.
            if (ad != null && ad.isReady) {
                showCallback.value = vad
                // placementKey and buildKey() are passed to showAd as the placement and custom
                // data arguments.
                ad.showAd(vad.placementKey, vad.buildKey())
            } else {
                vad.sendEvent(VideoEventType.VideoPlatformShowError, Exception("not ready yet"))
            }
        }
    }

    /**
     * This is the rewarded counterpart, using the rewarded unit id and PlatformMaxRewardListener
     * with the same load and show flow.
     */
    private class MaxRewardedPlatform : AdPlatform {
        override fun isSimulated(): Boolean =
            false

        override val unionId: String = SdkState.session.adRewardUnionId
        override val providerName: String = MaxPlatform.providerName
        val loadCallback = atomic<AdHolder?>(null)
        val showCallback = atomic<AdHolder?>(null)

        private var rewarded: MaxRewardedAd? = null

        override fun isInitialized(): Boolean =
            initialized

        override fun load(vad: AdHolder) {
            if (unionId.isEmpty()) {
                vad.sendEvent(VideoEventType.VideoPlatformLoadError, Exception("unionId empty"))
                return
            }
            // MaxRewardedAd.getInstance is called only when rewarded is null, so each platform
            // instance attaches its listener once.
            val ad = rewarded ?: MaxRewardedAd.getInstance(unionId, ActivityHolder.currentActivity)
                .also {
                    PlatformMaxRewardListener(loadCallback, showCallback).let { listener: PlatformMaxRewardListener ->
                        it.setRevenueListener(listener)
                        it.setListener(listener)
                    }
                }
            rewarded = ad
            if (ad.isReady) {
                loadCallback.value = null
                vad.sendEvent(VideoEventType.VideoPlatformLoad, true)
            } else {
                loadCallback.value = vad
                ad.loadAd()
            }
        }

        override fun show(vad: AdHolder) {
            val ad = rewarded
            if (ad != null && ad.isReady) {
                showCallback.value = vad
                ad.showAd(
                    vad.placementKey, vad.buildKey(),
                )
            } else {
                vad.sendEvent(VideoEventType.VideoPlatformShowError, Exception("not ready yet"))
            }
        }
    }
}
