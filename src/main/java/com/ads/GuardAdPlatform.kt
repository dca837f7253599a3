/*
 * Wraps a delegate AdHolder so that the data passed to it for start, end and show carries this
 * wrapper's platform name. setDelegate must be called before getAdInfo, which dereferences the
 * delegate; the report and show paths do nothing while it is unset. Load, load-error and close
 * events go out on the dispatcher under this wrapper's tag, and reportLoadError sends a tracker
 * path event with the failure details.
 */
package com.ads

import kotlinx.atomicfu.atomic

class GuardAdPlatform(private val tag: Int, expires: Int, private val platformName: String, private val adType: String) :
    AdHolder(tag, expires) {
    override fun getPlatformName(): String {
        return platformName
    }

    override fun getAdTypeId(): String {
        return adType
    }

    /**
     * Held in an atomic reference, so a delegate set on one thread is visible to callbacks running
     * on another.
     */
    val delegate = atomic<AdHolder?>(null)

    override fun getAdInfo(): AdUnitInfo {
        return delegate.value!!.getAdInfo()
    }

    fun setDelegate(vad: AdHolder) {
        delegate.value = vad
        // The delegate is also handed this wrapper through cacheAd.
        vad.cacheAd(this)
    }

    // Re-tags event data with this wrapper's platform name before it reaches the delegate
    fun adaptData(e: AdEventData): AdEventData {
        // Data already tagged with this platform is returned as is, without making a copy.
        if (e.platform == platformName) {
            return e
        }
        return e.copy(platform = platformName)
    }

    override fun reportStart(e: AdEventData) {
        delegate.value?.reportStart(adaptData(e))
    }

    override fun reportEnd(e: AdEventData) {
        delegate.value?.reportEnd(adaptData(e))
    }

    override fun sendEvent(type: VideoEventType, arg: Any?) {
        when (type) {
            VideoEventType.VideoPlatformLoad, VideoEventType.VideoPlatformLoadError, VideoEventType.VideoPlatformClose -> {
                // These events go to listeners of this wrapper's tag as a triple of the event
                // type, this wrapper and the argument.
                EventDispatcher2.dispatch(tag, Triple(type, this, arg), true)
            }

            VideoEventType.VideoPlatformShow -> {
                val data = if (arg is AdEventData) {
                    adaptData(arg)
                } else {
                    arg
                }
                delegate.value?.sendEvent(type, data)
            }

            VideoEventType.VideoPlatformReward, VideoEventType.VideoPlatformShowError -> {
                delegate.value?.sendEvent(type, arg)
            }

            else -> {

            }
        }
    }

    /**
     * unionId is sent as the code field, while union holds the id AdSession gives for this
     * wrapper's platform name.
     */
    fun reportLoadError(error: Throwable, count: Int, unionId: String) {
        val ext = mapOf(
            "union" to AdSession.getUnionIdOf(platformName),
            "code" to unionId,
            "event" to "error",
            "data" to mapOf(
                "adtype" to adType,
                "msg" to "guard load fail," + error.message,
                "event" to "stuff",
                "count" to count
            )
        )
        SdkState.tracker.sendPathEvent("/flowsdk/ad", ext)
    }
}
