package com.ads

import kotlin.time.Duration

/**
 * Posting abstraction; repeatUntil takes a plain Long, unlike postDelayed2's Duration.
 */
interface Scheduler {
    fun post2(fn: () -> Unit)
    fun postDelayed2(dur: Duration, fn: () -> Unit)
    fun repeatUntil(dur: Long, fn: () -> Boolean)
}
