/*
 * Adapts the MBridge new-interstitial SDK to AdPlatform: load lazily creates one handler from the
 * configured unit and placement ids, and show plays it once it is ready. The SDK reports back
 * through a single inner listener, which routes each callback to the AdHolder stored for the
 * pending load or show. Those holders sit in atomic refs and are cleared with getAndSet(null), so
 * each gets at most one load outcome and one closing or failing show outcome, while show and click
 * events read the show holder without clearing it.
 */
package com.ads

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import kotlinx.atomicfu.atomic

class MtgInterstitialAdapter : AdPlatform {
    private val loadCallbackRef = atomic<AdHolder?>(null)
    private val showCallbackRef = atomic<AdHolder?>(null)

    private val listener: InterstitialAdListener by lazy { InterstitialAdListener() }

    private var interstitialHandler: MBNewInterstitialHandler? = null

    override val providerName: String = "mtg"

    override val unionId: String = ""

    override fun isInitialized(): Boolean = GuardConfigManager.sdkInitialized

    fun isBiddable(): Boolean = false

    override fun load(vad: AdHolder) {
        // The handler is built once and reused; when either id is empty no handler is made, so a
        // later load reads the config again.
        if (interstitialHandler == null) {
            val unitIds= AdConfig.interstitialIds
            val unitId=unitIds.first
            val placementId=unitIds.second
            if (unitId.isEmpty() || placementId.isEmpty()) {
                vad.sendEvent(VideoEventType.VideoPlatformLoadError, Exception("invalid unionId"))
                return
            }
            interstitialHandler = MBNewInterstitialHandler(ActivityHolder.currentActivity!!, unitId , placementId)
            interstitialHandler!!.setInterstitialVideoListener(listener)
        }
        // An already-ready handler reports success at once without storing vad, so no listener
        // callback is awaited.
        if (interstitialHandler!!.isReady) {
            vad.sendEvent(VideoEventType.VideoPlatformLoad, true)
        } else {
            // A second load before the first finishes replaces the stored holder, and only the
            // newest holder gets the result.
            loadCallbackRef.value=vad
            interstitialHandler!!.load()
        }
    }

    override fun show(vad: AdHolder) {
        if (interstitialHandler==null) {
            vad.sendEvent(VideoEventType.VideoPlatformShowError, Exception("no handler"))
            return
        }
        if (interstitialHandler!!.isReady) {
            showCallbackRef.value = vad
            interstitialHandler!!.show()
        } else {
            vad.sendEvent(VideoEventType.VideoPlatformShowError, Exception("not ready"))
        }
    }

    private inner class InterstitialAdListener : NewInterstitialListener {
        override fun onVideoComplete(p0: MBridgeIds?) {
        }

        override fun onEndcardShow(p0: MBridgeIds?) {
        }

        override fun onLoadCampaignSuccess(p0: MBridgeIds?) {
        }

        override fun onResourceLoadSuccess(p0: MBridgeIds?) {
            loadCallbackRef.getAndSet(null)?.sendEvent(VideoEventType.VideoPlatformLoad, true)
        }

        override fun onResourceLoadFail(p0: MBridgeIds?, p1: String?) {
            loadCallbackRef.getAndSet(null)?.sendEvent(VideoEventType.VideoPlatformLoadError, Exception("load fail-$p1"))
        }

        override fun onAdShow(p0: MBridgeIds?) {
            showCallbackRef.value?.sendEvent(VideoEventType.VideoPlatformShow, AdEventData("mtg", p0?.unitId?:""))
        }

        override fun onShowFail(p0: MBridgeIds?, p1: String?) {
            showCallbackRef.getAndSet(null)?.sendEvent(VideoEventType.VideoPlatformShowError, Exception("show fail-$p1"))
        }

        override fun onAdClicked(p0: MBridgeIds?) {
            showCallbackRef.value?.reportStart(AdEventData("mtg", p0?.unitId?:""))
        }

        /**
         * Closing with a reward report is treated as a plain close; no reward event is sent here.
         */
        override fun onAdCloseWithNIReward(p0: MBridgeIds?, p1: RewardInfo?) {
            onAdClose(p0, p1)
        }

        override fun onAdClose(p0: MBridgeIds?, p1: RewardInfo?) {
            showCallbackRef.getAndSet(null)?.sendEvent(VideoEventType.VideoPlatformClose,null)
        }

    }
}
