package com.ads

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import java.util.Locale

/**
 * Base class for ad holder implementations
 */
abstract class AdHolder(
    val eventBase: Int,
    val expires: Int = 20 * 60 * 1000
) {
    /**
     * Holds the cache time in epoch milliseconds together with the ad, or null when nothing is
     * cached.
     */
    protected val cacheEntry = atomic<Pair<Long, Any?>?>(null)

    abstract fun getAdInfo(): AdUnitInfo

    open fun getPlatformName(): String = getAdInfo().platformName

    val placementKey: String get() = getAdInfo().uniqueId

    open fun getAdTypeId(): String = getAdInfo().adType

    fun getPlacementId(): String = getAdInfo().payload.value

    /**
     * Cache an ad with current timestamp
     */
    fun cacheAd(ad: Any) {
        cacheEntry.value = System.currentTimeMillis() to ad
    }

    val cachedAd: Any? get() = cacheEntry.value?.second

    fun getCacheRef(): AtomicRef<Pair<Long, Any?>?> = cacheEntry

    /**
     * Check if cached ad is still valid
     * @param fromCheck If true, uses exact expiry time; if false, adds 5 minute buffer
     */
    fun valid(fromCheck: Boolean = false): Boolean {
        // Int.MAX_VALUE means the ad never expires, even with nothing cached.
        if (expires == Int.MAX_VALUE) return true
        
        val (timestamp, _) = cacheEntry.value ?: return false
        // For example, with the default 20-minute expiry, an ad cached at time t passes valid()
        // until t + 25 min but valid(true) only until t + 20 min.
        val buffer = if (fromCheck) 0 else 5 * 60 * 1000
        
        return (timestamp + expires + buffer) > System.currentTimeMillis()
    }

    /**
     * Build a key from the device settings, the host and the ad unit id, joined by '^'
     */
    fun buildKey(): String {
        // Missing values become empty strings, so the key always has five '^'-separated fields in
        // fixed positions.
        val parts = mutableListOf<String>()
        parts.add(SdkState.settings.deviceId)
        parts.add(Locale.getDefault().country ?: "")
        parts.add(Locale.getDefault().language ?: "")
        parts.add(SdkState.hostName.value ?: "")
        parts.add(getAdInfo().uniqueId)
        return parts.joinToString("^")
    }

    /**
     * Dispatch an event offset by the event base, paired with the data if present
     */
    open fun sendEvent(event: VideoEventType, data: Any?) {
        val payload = if (data != null) this to data else this
        // The id depends on the enum ordinal, so reordering VideoEventType changes every
        // dispatched id.
        EventDispatcher2.dispatch(eventBase + event.ordinal, payload, true)
    }

    /**
     * Pass the ad event data to AdEventReporter
     */
    open fun reportStart(data: AdEventData) {
        AdEventReporter.reportStart(getAdInfo(), data)
    }

    /**
     * Pass the ad event data to AdEventReporter
     */
    open fun reportEnd(
        data: AdEventData,
    ) {
        AdEventReporter.reportEnd(getAdInfo(), data)
    }
}
