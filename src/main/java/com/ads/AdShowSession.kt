/*
 * Tracks one ad show for a caller's callback, held in the shared callbacks map under statement.id.
 * The schedule methods hop to the UI thread through Scheduler2, so ad and rewarded are written and
 * read there. A shown or reward event marks the callback enabled. Close, error and timeout each
 * remove the entry before invoking it, so the callback runs at most once. statement is handed to
 * AdEventLogger as the app info, and loader supplies the ad type and slot id of every event.
 */
package com.ads

import kotlin.time.DurationUnit
import kotlin.time.toDuration

class AdShowSession(
    private val scope: Logger,
    private val callbacks: MutableMap<String, TaskRunner.Listener>,
    private val loader: BaseAdLoader,
    val statement: StatementInfo,
    val eventName: String
) {
    /**
     * Taken at construction, and close reports the time since then. For example, created at 10000
     * ms and closed at 25000 ms gives "15000".
     */
    private val startTime: Long = AppUtils.currentTimeMillis()
    /**
     * Stays null until onAdShown, so a close before any show reports a null id and placement.
     */
    private var ad: BaseAdInfo? = null
    private var rewarded: Boolean = false
    

    /**
     * Goes out through logImpression, with eventName in the placement id slot.
     */
    fun sendClick(adInfo: BaseAdInfo) {
        AdEventLogger.instance.logImpression(statement, adInfo, eventName)
    }

    /**
     * Goes out through logRevenue, with eventName in the same slot.
     */
    fun sendImpression(adInfo: BaseAdInfo) {
        AdEventLogger.instance.logRevenue(statement, adInfo, eventName)

    }

    fun scheduleClose() {
        Scheduler2.instance.runOnUi { reportClose() }
    }

    fun scheduleReward() {
        Scheduler2.instance.runOnUi { markRewarded() }
    }

    // Fails the pending callback if it is still not enabled after 180 seconds
    fun scheduleTimeout() {
        Scheduler2.instance.postDelayed(180.0.toDuration(DurationUnit.SECONDS)) {
            // A removed entry gives null, not false, so only a pending, never-enabled callback
            // times out.
            if (callbacks[statement.id]?.enabled == false) {
                AdEventLogger.instance.sendEvent(StringDecoder.decode(byteArrayOf(), byteArrayOf()), statement, loader.adType, loader.slotId, mutableMapOf(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) to StringDecoder.decode(byteArrayOf(), byteArrayOf())))
                callbacks.remove(statement.id)?.callback?.invoke(0, resolveName(ErrorCode.TIMEOUT), "")

            }
        }
    }

    fun scheduleError(error: Throwable) {
        Scheduler2.instance.runOnUi { reportError(error) }
    }

    fun scheduleShown(adInfo: BaseAdInfo) {
        Scheduler2.instance.runOnUi { onAdShown(adInfo) }
    }

    private fun onAdShown(adInfo: BaseAdInfo) {
        scope.log {
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + loader
        }
        ad = adInfo
        AdEventLogger.instance.sendEvent(StringDecoder.decode(byteArrayOf(), byteArrayOf()), statement, loader.adType, loader.slotId,
            mutableMapOf(
                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) to eventName,
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to adInfo.adId(),
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to adInfo.placement
            )
        )
        // A callback already removed is not recreated.
        if (callbacks.containsKey(statement.id)) {
            callbacks[statement.id]?.enabled = true
        }
    }

    private fun reportError(error: Throwable) {
        scope.log {
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + loader + StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + error.message
        }
        AdEventLogger.instance.sendEvent(StringDecoder.decode(byteArrayOf(), byteArrayOf()), statement, loader.adType, loader.slotId,
            mutableMapOf(
                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) to (StringDecoder.decode(byteArrayOf(), byteArrayOf()) + error.message),
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to StringDecoder.decode(byteArrayOf(), byteArrayOf())
            )
        )
        callbacks.remove(statement.id)?.callback?.invoke(0, resolveName(ErrorCode.ERROR), "")
    }

    private fun reportClose() {
        scope.log {
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + loader
        }
        AdEventLogger.instance.sendEvent(StringDecoder.decode(byteArrayOf(), byteArrayOf()), statement, loader.adType, loader.slotId,
            mutableMapOf(
                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) to eventName,
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to ad?.adId(),
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to ad?.placement,
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) to (System.currentTimeMillis() - startTime).toString(),
            )
        )
        // Removed before it is invoked, so a later timeout or error finds nothing to answer.
        val callback = callbacks.remove(statement.id)?.callback
        if (callback != null) {
            // For statements with this one name, the answer depends on the reward; all other
            // statements succeed on close.
            if (statement.name == StringDecoder.decode(byteArrayOf(), byteArrayOf())) {
                if (rewarded) {
                    callback.invoke(1, resolveName(ErrorCode.SUCCESS), "")
                    // The screen count grows only on a rewarded close.
                    SessionCounters.instance.incrementScreenCount()
                } else {
                    callback.invoke(0, resolveName(ErrorCode.NOT_FINISHED), "")
                }
            } else {
                callback.invoke(1, resolveName(ErrorCode.SUCCESS), "")
            }
        }
    }

    private fun markRewarded() {
        scope.log {
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + loader
        }
        // Read only by reportClose.
        rewarded = true
        if (callbacks.containsKey(statement.id)) {
            callbacks[statement.id]?.enabled = true
        }
    }
}
