/*
 * Ids have the form startTime_counter. With a start time of 500, the first two are "500_0" and
 * "500_1". The atomic counter keeps concurrent calls from getting the same number.
 */
package com.ads

import kotlinx.atomicfu.atomic

/**
 * Ids of the ad units the SDK creates, and the SDK's version that banner impressions carry.
 */
object AdManager {
    const val sdkVersion = "1.0"

    private val counter = atomic(0)

    // A fresh id for each ad unit of this process: its start time and a counter.
    fun generateId(): String = "${SdkState.startTime}_${counter.getAndIncrement()}"
}
