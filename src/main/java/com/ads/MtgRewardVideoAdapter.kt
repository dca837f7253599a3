/*
 * Adapts the MBridge reward-video SDK to AdPlatform: load lazily builds one handler from the
 * configured reward ids, show plays it when ready, and one inner listener forwards SDK callbacks
 * to the AdHolder waiting in an atomic ref. Load and terminal show callbacks take the holder with
 * getAndSet(null), so each holder gets one result; show and click events leave it in place for the
 * close.
 */
package com.ads

import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import kotlinx.atomicfu.atomic

class MtgRewardVideoAdapter : AdPlatform {
    private val loadCallbackRef = atomic<AdHolder?>(null)
    private val showCallbackRef = atomic<AdHolder?>(null)

    private val listener: RewardListener by lazy { RewardListener() }

    private var rewardHandler: MBRewardVideoHandler? = null

    override val providerName: String = "mtg"

    override val unionId: String = ""

    override fun isInitialized(): Boolean = GuardConfigManager.sdkInitialized

    fun isBiddable(): Boolean = false

    override fun load(vad: AdHolder) {
        if (rewardHandler == null) {
            val unitIds= AdConfig.rewardIds
            val unitId=unitIds.first
            val placementId=unitIds.second
            if (unitId.isEmpty() || placementId.isEmpty()) {
                vad.sendEvent(VideoEventType.VideoPlatformLoadError, Exception("invalid unionId"))
                return
            }
            rewardHandler = MBRewardVideoHandler(ActivityHolder.currentActivity!!, unitId, placementId)
            rewardHandler!!.setRewardVideoListener(listener)
        }
        // If a video is already ready, the load succeeds at once and loadCallbackRef stays
        // untouched.
        if (rewardHandler!!.isReady) {
            vad.sendEvent(VideoEventType.VideoPlatformLoad, true)
        } else {
            // Storing vad before load() lets onVideoLoadSuccess or onVideoLoadFail find it; a
            // newer load overwrites an older pending holder.
            loadCallbackRef.value=vad
            rewardHandler!!.load()
        }
    }

    override fun show(vad: AdHolder) {
        if (rewardHandler==null) {
            vad.sendEvent(VideoEventType.VideoPlatformShowError, Exception("no handler"))
            return
        }
        if (rewardHandler!!.isReady) {
            // The holder is set before show() so that onAdShow and the later callbacks can reach
            // it.
            showCallbackRef.value = vad
            rewardHandler!!.show()
        } else {
            vad.sendEvent(VideoEventType.VideoPlatformShowError, Exception("not ready"))
        }
    }

    private inner class RewardListener : RewardVideoListener {
        override fun onVideoComplete(p0: MBridgeIds?) {
        }

        override fun onEndcardShow(p0: MBridgeIds?) {
        }

        override fun onLoadSuccess(p0: MBridgeIds?) {
        }

        override fun onVideoLoadSuccess(p0: MBridgeIds?) {
            loadCallbackRef.getAndSet(null)?.sendEvent(VideoEventType.VideoPlatformLoad, true)
        }

        override fun onVideoLoadFail(p0: MBridgeIds?, p1: String?) {
            loadCallbackRef.getAndSet(null)?.sendEvent(VideoEventType.VideoPlatformLoadError, Exception("load fail-$p1"))
        }

        override fun onAdShow(p0: MBridgeIds?) {
            showCallbackRef.value?.sendEvent(VideoEventType.VideoPlatformShow, AdEventData("mtg", p0?.unitId?:""))
        }

        override fun onShowFail(p0: MBridgeIds?, p1: String?) {
            showCallbackRef.getAndSet(null)?.sendEvent(VideoEventType.VideoPlatformShowError, Exception("show fail-$p1"))
        }

        override fun onVideoAdClicked(p0: MBridgeIds?) {
            showCallbackRef.value?.reportStart(AdEventData("mtg", p0?.unitId?:""))
        }

        override fun onAdClose(p0: MBridgeIds?, p1: RewardInfo?) {
            // Taking the holder here also stops a repeated close from firing twice; the reward is
            // sent first and only when the SDK marks the view complete, so a skipped video yields
            // just Close.
            showCallbackRef.getAndSet(null)?.let {
                if (p1?.isCompleteView == true) {
                    it.sendEvent(VideoEventType.VideoPlatformReward, null)
                }
                it.sendEvent(VideoEventType.VideoPlatformClose, null)
            }
        }
    }
}
