/*
 * Adapts the IronSource mediation SDK to the app's AdPlatform contract for rewarded video and
 * interstitial ads. The companion sets the SDK up with process-wide listeners and keeps four
 * atomic slots: a pending load and a current show for each ad kind. An adapter stores the
 * requesting AdHolder in a slot before calling the SDK. A listener callback later takes it out
 * with getAndSet(null), so only one terminal callback reaches that holder. initialize must run
 * first, because isInitialized reports the flag that only the SDK's init completion sets.
 */
package com.ads

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener
import kotlinx.atomicfu.atomic

internal class IronSourceAds {

    companion object {
        private val logger = Logger(IronSourceAds::class)
        /**
         * Used as providerName by both adapters and as the network field of every AdEventData and
         * AdUnitInfo built here.
         */
        const val NETWORK_NAME = "is"

        @Volatile
        private var initialized = false

        /**
         * Each slot holds one holder, so a second load while one is pending overwrites the first,
         * and only the newer holder gets the SDK's ready or failed callback.
         */
        private val rewardedLoadRef = atomic<AdHolder?>(null)
        private val rewardedShowRef = atomic<AdHolder?>(null)
        private val interstitialLoadRef = atomic<AdHolder?>(null)
        private val interstitialShowRef = atomic<AdHolder?>(null)

        /**
         * Returns null when no app key is configured, so no interstitial request is built for this
         * network.
         */
        fun createInterstitialConfig(): GuardAdManager.LoadRequest? {
            if (AdConfig.ironSourceAppKey.isEmpty()) {
                return null
            }
            return GuardAdManager.LoadRequest(InterstitialAdapter(), Int.MAX_VALUE)
        }

        fun createRewardedConfig(): GuardAdManager.LoadRequest? {
            if (AdConfig.ironSourceAppKey.isEmpty()) {
                return null
            }
            return GuardAdManager.LoadRequest(RewardedAdapter(), Int.MAX_VALUE)
        }

        //region Initialize -------------------------------------------------------------------------

        fun initialize() {
            // With an empty key nothing is registered and the SDK is never started, so initialized
            // stays false.
            val appId = AdConfig.ironSourceAppKey
            if (appId.isEmpty()) {
                logger.d { "appKey empty, skip init" }
                return
            }
            // The listeners are registered once, globally, and find their target through the
            // shared slots, so they serve every adapter instance.
            IronSource.addImpressionDataListener(ImpressionListener()) // 广告曝光的回调
            IronSource.setManualLoadRewardedVideo(RewardedListener())
            IronSource.setInterstitialListener(InterstitialAdListener())
            // The flag turns true only inside the completion lambda, not when this call returns.
            IronSource.init(
                ActivityHolder.currentActivity, appId,
                { initialized = true },
                IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL
            )
        }

        //endregion ---------------------------------------------------------------------------------
    }

    private class RewardedAdapter : AdPlatform {
        override val unionId: String = ""

        override val providerName: String = NETWORK_NAME

        override fun isInitialized(): Boolean = initialized

        fun isTestMode(): Boolean = false

        /**
         * If the SDK already holds a video, success is reported at once. The slot is cleared so a
         * later onRewardedVideoAdReady cannot report to an older holder.
         */
        override fun load(vad: AdHolder) {
            if (IronSource.isRewardedVideoAvailable()) {
                rewardedLoadRef.value = null
                vad.sendEvent(VideoEventType.VideoPlatformLoad, true)
            } else {
                rewardedLoadRef.value = vad
                IronSource.loadRewardedVideo()
            }
        }

        override fun show(vad: AdHolder) {
            if (IronSource.isRewardedVideoAvailable()) {
                // Set before the show call so the open, reward, click and close callbacks can find
                // the holder.
                rewardedShowRef.value = vad
                IronSource.showRewardedVideo(vad.placementKey)
            } else {
                // When nothing is available the SDK is not called, and the show slot keeps
                // whatever it held.
                vad.sendEvent(VideoEventType.VideoPlatformShowError, Exception("not ready yet"))
            }
        }
    }

    /**
     * Mirrors RewardedAdapter but checks isInterstitialReady, and showInterstitial is called
     * without the holder's placementKey.
     */
    private class InterstitialAdapter : AdPlatform {
        override val unionId: String = ""

        override val providerName: String = NETWORK_NAME

        override fun isInitialized(): Boolean = initialized

        fun isTestMode(): Boolean = false

        override fun load(vad: AdHolder) {
            if (IronSource.isInterstitialReady()) {
                interstitialLoadRef.value = null
                vad.sendEvent(VideoEventType.VideoPlatformLoad, true)
            } else {
                interstitialLoadRef.value = vad
                IronSource.loadInterstitial()
            }
        }

        override fun show(vad: AdHolder) {
            if (IronSource.isInterstitialReady()) {
                interstitialShowRef.value = vad
                IronSource.showInterstitial()
            } else {
                vad.sendEvent(VideoEventType.VideoPlatformShowError, Exception("not ready yet"))
            }
        }
    }

    //region Listeners --------------------------------------------------------------------------

    //region ImpressionListener
    private class ImpressionListener: ImpressionDataListener {
        /**
         * The unit string chooses the show slot and a type code. For example, "interstitial" reads
         * interstitialShowRef and gives "3". Any other unit, or null data, returns without
         * reporting.
         */
        override fun onImpressionSuccess(impressionData: ImpressionData?) {
            logger.info { "onImpressionSuccess - $impressionData" }// 打印广告曝光
            val adUnit : String ?= impressionData?.adUnit
            val vad: AdHolder?
            val adType: String
            when (adUnit) {
                "rewarded_video" -> { // 激励视频
                    vad = rewardedShowRef.value
                    adType = "6"
                }
                "interstitial" -> { // 插屏
                    vad = interstitialShowRef.value
                    adType = "3"
                }
                else -> return
            }
            // a matched ad unit means the impression data is present
            val data = AdEventData(
                NETWORK_NAME, impressionData!!.placement,
                impressionData.revenue, impressionData.precision
            )
            // The slot is only read here, not cleared, so the close or show-failed callback still
            // receives the holder. With no holder, the impression is reported directly with the
            // SDK's instanceId.
            if (vad != null) {
                vad.reportEnd(data)
            } else {
                val unitInfo = AdUnitInfo(NETWORK_NAME, adType, impressionData.instanceId)
                AdEventReporter.reportImpression(unitInfo, data)
            }
        }
    }
    //endregion

    //region RewardedListener
    private class RewardedListener : RewardedVideoManualListener {
        override fun onRewardedVideoAdReady() {
            logger.info { "onRewardedVideoAdReady - ${rewardedLoadRef.value != null}" }
            // getAndSet consumes the pending holder, so a repeated ready callback reports nothing.
            val vad: AdHolder? = rewardedLoadRef.getAndSet(null)
            vad?.sendEvent(VideoEventType.VideoPlatformLoad, true)
        }

        override fun onRewardedVideoAdLoadFailed(error: IronSourceError?) {
            logger.info { "onRewardedVideoAdLoadFailed - ${rewardedLoadRef.value != null}" }
            val vad: AdHolder? = rewardedLoadRef.getAndSet(null)
            // The IronSourceError is turned into text only; its code is not passed on separately.
            vad?.sendEvent(VideoEventType.VideoPlatformLoadError, Exception("${error}"))
        }

        override fun onRewardedVideoAdOpened() {
            logger.info { "onRewardedVideoAdOpened" }
            // Open, reward and click leave the slot in place because later callbacks of the same
            // show still need the holder.
            rewardedShowRef.value?.let {
                it.sendEvent(
                    VideoEventType.VideoPlatformShow,
                    AdEventData(NETWORK_NAME, it.placementKey)
                )
            }
        }

        override fun onRewardedVideoAdRewarded(placement: Placement?) {
            logger.info { "onRewardedVideoAdRewarded" }
            rewardedShowRef.value?.sendEvent(VideoEventType.VideoPlatformReward, null)
        }

        override fun onRewardedVideoAdClosed() {
            logger.info { "onRewardedVideoAdClosed" }
            // Closing ends the show. Clearing the slot stops a later impression from calling
            // reportEnd on this holder.
            val vad: AdHolder? = rewardedShowRef.getAndSet(null)
            vad?.sendEvent(VideoEventType.VideoPlatformClose, null)
        }

        override fun onRewardedVideoAdShowFailed(error: IronSourceError?) {
            logger.info { "onRewardedVideoAdShowFailed" }
            val vad: AdHolder? = rewardedShowRef.getAndSet(null)
            vad?.sendEvent(VideoEventType.VideoPlatformShowError, Exception("${error}"))
        }

        override fun onRewardedVideoAdClicked(placement: Placement?) {
            // A click is forwarded as reportStart with the holder's own placementKey, not the
            // Placement argument.
            rewardedShowRef.value?.let {
                it.reportStart(
                    AdEventData(NETWORK_NAME, it.placementKey)
                )
            }
        }

        /**
         * Availability changes are ignored; load results come only through ready and load-failed.
         */
        override fun onRewardedVideoAvailabilityChanged(available: Boolean) {}

        override fun onRewardedVideoAdStarted() {}

        override fun onRewardedVideoAdEnded() {}
    }
    //endregion

    //region InterstitialListener
    private class InterstitialAdListener : InterstitialListener {
        /**
         * Same consume-once pattern as the rewarded ready callback, on the interstitial load slot.
         */
        override fun onInterstitialAdReady() {
            val vad: AdHolder? = interstitialLoadRef.getAndSet(null)
            vad?.sendEvent(VideoEventType.VideoPlatformLoad, true)
        }

        override fun onInterstitialAdLoadFailed(error: IronSourceError?) {
            val vad: AdHolder? = interstitialLoadRef.getAndSet(null)
            vad?.sendEvent(VideoEventType.VideoPlatformLoadError, Exception("${error}"))
        }

        override fun onInterstitialAdOpened() {
            interstitialShowRef.value?.let {
                it.sendEvent(
                    VideoEventType.VideoPlatformShow,
                    AdEventData(NETWORK_NAME, it.placementKey)
                )
            }
        }

        /**
         * Clears the show slot. After that, impressions for interstitials go to AdEventReporter
         * instead of a holder.
         */
        override fun onInterstitialAdClosed() {
            val vad: AdHolder? = interstitialShowRef.getAndSet(null)
            vad?.sendEvent(VideoEventType.VideoPlatformClose, null)
        }

        override fun onInterstitialAdShowFailed(error: IronSourceError?) {
            val vad: AdHolder? = interstitialShowRef.getAndSet(null)
            vad?.sendEvent(VideoEventType.VideoPlatformShowError, Exception("${error}"))
        }

        override fun onInterstitialAdClicked() {
            interstitialShowRef.value?.let {
                it.reportStart(
                    AdEventData(NETWORK_NAME, it.placementKey)
                )
            }
        }

        /**
         * Show success is not used; the open callback already sends VideoPlatformShow.
         */
        override fun onInterstitialAdShowSucceeded() {}
    }
    //endregion

    //endregion ---------------------------------------------------------------------------------


}
