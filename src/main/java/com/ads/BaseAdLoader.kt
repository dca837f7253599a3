/*
 * Caches at most one loaded ad per loader and coordinates loading it. requestAd answers at once
 * when a cached ad is usable; otherwise it queues the caller's callback and starts a single
 * fetchAd, so overlapping requests share one load. The fetch result is applied on the UI thread:
 * the ad is stored, every queued callback gets 1 for success or 0 for failure, and a failure
 * schedules a backed-off reload. Subclasses supply the ad type, the slot id and the SDK-specific
 * fetch and present steps.
 */
package com.ads

import io.github.aakira.napier.Napier
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds

abstract class BaseAdLoader {
    private var ad: AdResponse? = null
    private var loading = false
    private var retryCount = 0
    private val retryable = true
    private val active = true
    private var callbacks: MutableList<(type: String, result: Int) -> Unit> = mutableListOf()

    abstract fun getAdType(): String
    abstract fun getSlotId(): String
    abstract fun presentAd(statement: StatementInfo, response: AdResponse, session: AdShowSession)
    abstract fun fetchAd(callback: (AdResponse?, Throwable?) -> Unit)

    open fun isRetryable(): Boolean = retryable
    open fun isActive(): Boolean = active

    /**
     * This is true only when an ad is cached and reports not expired; with no ad, null does not
     * equal false, so it returns false.
     */
    fun isAdFresh(time: Long): Boolean = ad?.isExpired(time) == false
    /**
     * This is the check requestAd uses for its immediate answer; with no cached ad it returns
     * false.
     */
    fun isAdAvailable(time: Long): Boolean = ad?.isStale(time) == false

    fun isLoading(): Boolean = loading
    fun setLoading(value: Boolean) { loading = value }
    fun getRetryCount(): Int = retryCount
    fun setRetryCount(value: Int) { retryCount = value }
    fun getCallbacks(): MutableList<(type: String, result: Int) -> Unit> = callbacks
    fun setCallbacks(value: MutableList<(type: String, result: Int) -> Unit>) { callbacks = value }

    /**
     * The cached ad is appended only when isAdFresh holds, so callers can gather usable ads from
     * several loaders into one list.
     */
    fun collectAvailable(time: Long, out: MutableList<AdResponse?>) {
        if (isAdFresh(time)) out.add(ad)
    }

    fun showAd(statement: StatementInfo, response: AdResponse, session: AdShowSession) {
        // Clearing the cache first means requestAd and collectAvailable never hand out an ad that
        // has already been shown.
        ad = null
        presentAd(statement, response, session)
    }

    fun requestAd(
        time: Long,
        statement: StatementInfo,
        callback: ((String, Int) -> Unit)?,
    ) {
        if (isAdAvailable(time)) {
            callback?.invoke(getAdType(), 1); return
        }
        // The callback is queued even while a load is running, so that load's completion answers
        // it.
        if (callback != null) callbacks.add(callback)
        // Only the first waiting request starts fetchAd; later ones just wait in the callback
        // list.
        if (loading) return
        loading = true
        Napier.d { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + statement.name + "," + getAdType() }
        fetchAd { resp, error ->
            if (error != null) {
                Napier.e { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + statement.name + "," + getAdType() + "," + error.toString() }
                AdEventLogger.sendEvent(
                    StringDecoder.decode(byteArrayOf(), byteArrayOf()), statement, getAdType(), getSlotId(),
                    mutableMapOf(
                        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) to (StringDecoder.decode(byteArrayOf(), byteArrayOf()) + error.message),
                        StringDecoder.decode(byteArrayOf(), byteArrayOf()) to StringDecoder.decode(byteArrayOf(), byteArrayOf()),
                    ),
                )
            } else {
                Napier.d { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + statement.name + "," + getAdType() + StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + resp!!.getAdId() + StringDecoder.decode(byteArrayOf(), byteArrayOf()) + resp.getAdDetails() }
            }
            Scheduler2.runOnUi {
                // This overwrites the cached ad with whatever the fetch returned, including null.
                ad = resp
                val result = if (error != null) 0 else 1
                setLoading(false)
                if (getCallbacks().isNotEmpty()) {
                    for (cb in getCallbacks()) cb(getAdType(), result)
                    // A fresh list replaces the answered one, so each callback is invoked exactly
                    // once.
                    setCallbacks(mutableListOf())
                }
                // retry failed loads with exponential backoff
                if (isRetryable()) {
                    if (result == 1) setRetryCount(0)
                    else {
                        // For example, the first failure raises the count to 1 and waits 2s, and
                        // the fourth waits 16s. From the sixth failure on, the wait stays at 64s.
                        setRetryCount(retryCount + 1)
                        // 2^min(6, retryCount) seconds, at most 64s
                        val backoff = 2.0.pow(minOf(6, retryCount)).seconds
                        Scheduler2.postDelayedOnMain(backoff) {
                            // The retry passes no callback and a blank second statement field, so
                            // it only refills the cache. A later success resets the count to 0.
                            requestAd(System.currentTimeMillis(), StatementInfo(statement.name, ""), null)
                        }
                    }
                }
            }
        }
    }

    override fun toString(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf()) + getAdType() + StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + getSlotId()
    }
}
