package com.ads

import kotlin.time.Duration

/**
 * Posting abstraction; repeatUntil takes a plain Long, unlike postDelayed's Duration.
 */
interface Scheduler {
    fun post(fn: () -> Unit)
    fun postDelayed(dur: Duration, fn: () -> Unit)
    fun repeatUntil(dur: Long, fn: () -> Boolean)
}
