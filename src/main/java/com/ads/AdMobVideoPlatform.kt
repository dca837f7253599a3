/*
 * Rewarded-video ad platform built on the Google Mobile Ads SDK that reports every load, show,
 * reward, close and error outcome back to an AdHolder as events. load picks the ad unit and starts
 * an asynchronous RewardedAd.load, and RewardLoadCallback later sends the loaded RewardedAd or a
 * load error to the holder. show needs vad.cachedAd to already hold a RewardedAd. It attaches
 * FullScreenCallback for show, close and click events and passes UserEarnedRewardListener for the
 * reward. Paid-revenue reports go through reportEnd, and clicks go through reportStart.
 */
package com.ads

import com.ads.VideoEventType.VideoPlatformClose
import com.ads.VideoEventType.VideoPlatformLoad
import com.ads.VideoEventType.VideoPlatformLoadError
import com.ads.VideoEventType.VideoPlatformReward
import com.ads.VideoEventType.VideoPlatformShow
import com.ads.VideoEventType.VideoPlatformShowError
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import io.github.aakira.napier.Napier

class AdMobVideoPlatform : AdPlatform {
    override val providerName = "admob"
    override fun isInitialized() = true
    val isReplayable = false
    /**
     * Read once from the session when the platform is constructed, so later session changes are
     * not seen.
     */
    override val unionId = SdkState.session.adAdmobRewardUnionId
    override fun onEvent(vad: AdHolder, ad: GuardVideoAdWebView) {
        super.onEvent(vad, ad)
    }

    override fun load(vad: AdHolder) {
        val realUnionId = if (AdConfig.enabled) {
            // With AdConfig enabled, an empty unit id ends load with a LoadError event, and no SDK
            // request is made.
            if (unionId.isNotEmpty()) {
                unionId
            } else {
                vad.sendEvent(VideoPlatformLoadError, Exception("unionId empty"))
                return
            }
        } else {
            // AdMob is disabled: fall back to a fixed placeholder ad unit
            "ca-app-pub-0000000000000000/0000000000".apply {
                Napier.w(tag = AdMobVideoPlatform::class.simpleName) { "admob enable = false" }
            }
        }

        // The result arrives asynchronously through RewardLoadCallback, not as a return value.
        RewardedAd.load(
            ActivityHolder.currentActivity!!,
            realUnionId,
            AdRequest.Builder().build(),
            RewardLoadCallback(vad, this),
        )
    }

    override fun show(vad: AdHolder) {
        // The cast throws if load has not produced a RewardedAd into cachedAd.
        val adObj = vad.cachedAd as RewardedAd
        // Set before show so that the show, failure, dismiss and click callbacks are all caught.
        adObj.fullScreenContentCallback = FullScreenCallback(vad, this, adObj)
        adObj.show(ActivityHolder.currentActivity!!, UserEarnedRewardListener(vad))
    }

    class RewardLoadCallback(
        private val vad: AdHolder,
        private val platform: AdMobVideoPlatform,
    ) : RewardedAdLoadCallback() {
        override fun onAdLoaded(adObj: RewardedAd) {
            // Attached at load time, so revenue is reported whenever the SDK fires the paid event,
            // including during show.
            adObj.onPaidEventListener = OnPaidEventListener { adValue ->
                reportPaidEvent(vad, platform, adObj, adValue)
            }
            vad.sendEvent(VideoPlatformLoad, adObj)
        }

        override fun onAdFailedToLoad(e: LoadAdError) {
            Napier.w(tag = AdMobVideoPlatform::class.simpleName) { "admob load fail - $e" }
            // The SDK error code and message are packed into the exception text.
            vad.sendEvent(VideoPlatformLoadError, Exception("code:${e.code}, msg:${e.message}"))
        }

        companion object {
            fun reportPaidEvent(vad: AdHolder, platform: AdMobVideoPlatform, adObj: RewardedAd, adValue: AdValue) {
                val adUnitId = adObj.adUnitId
                // valueMicros is millionths of the currency unit: 1,500,000 micros becomes 1.5.
                val revenue = adValue.valueMicros.toDouble() / 1000000.0
                val precision = adValue.precisionType.toString()
                val unit = adValue.currencyCode
                val adEventData = AdEventData(platform.providerName, adUnitId, revenue, precision, unit)
                vad.reportEnd(adEventData)
            }
        }
    }

    class FullScreenCallback(
        private val vad: AdHolder,
        private val platform: AdMobVideoPlatform,
        private val adObj: RewardedAd,
    ) : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            vad.sendEvent(VideoPlatformShow, AdEventData(platform.providerName, adObj.adUnitId))
        }

        override fun onAdFailedToShowFullScreenContent(e: AdError) {
            vad.sendEvent(VideoPlatformShowError, Exception("code: ${e.code}, msg:${e.message}"))
        }

        override fun onAdDismissedFullScreenContent() {
            vad.sendEvent(VideoPlatformClose, null)
        }

        /**
         * Clicks are reported through reportStart, while paid revenue goes through reportEnd.
         */
        override fun onAdClicked() {
            vad.reportStart(AdEventData(platform.providerName, adObj.adUnitId))
        }
    }

    class UserEarnedRewardListener(
        private val vad: AdHolder,
    ) : OnUserEarnedRewardListener {
        /**
         * The reward amount and type are ignored; only the event is sent.
         */
        override fun onUserEarnedReward(p0: RewardItem) {
            vad.sendEvent(VideoPlatformReward, null)
        }
    }
}
