/*
 * Keeps first-session state and sends startup and consent events. configLazy reads the stored
 * clock from MmkvStore once. If no clock is stored, it saves the module start time in seconds and
 * marks this as the first session. sendStartupEvent counts and tracks a startup event, using the
 * enabled flag to mark the first call in the process. sendConsentEvent picks its value from the
 * consent argument or the first-session flag.
 */
package com.ads

import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

/**
 * Starts true and is cleared by the first sendStartupEvent, so only that first call reports the
 * enabled branch.
 */
val enabled = atomic(true)

val configLazy: Lazy<Pair<Boolean, String>> = lazy {
    var timestamp = MmkvStore.instance.getString(PrefKeys.clock)
    var isFirstSession = true
    if (timestamp == null) {
        // Integer division drops the milliseconds, for example 1700000123456 becomes "1700000123".
        timestamp = (AdsModule.startTimeMillis / 1000).toString()
        MmkvStore.instance.putString(PrefKeys.clock, timestamp, commit = true)
    } else {
        isFirstSession = false
    }
    isFirstSession to timestamp
}

/**
 * first is true only when no clock was stored before, and second is the stored seconds timestamp.
 */
val config get() = configLazy.value

@Suppress("unused")
fun sendStartupEvent() {
    Napier.d(
        message = { StringDecoder.decode(byteArrayOf(), byteArrayOf()) },
    )
    EventCounters.instance.incrementEventCount()
    AdsModule.eventTracker.track(
        name = StringDecoder.decode(byteArrayOf(), byteArrayOf()),
        params = mapOf(
            StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) to StringDecoder.decode(byteArrayOf(), byteArrayOf()),
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to
                if (enabled.value) StringDecoder.decode(byteArrayOf(), byteArrayOf())
                else StringDecoder.decode(byteArrayOf(), byteArrayOf()),
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to System.currentTimeMillis()
        )
    )
    // Cleared after tracking, so every later call in this process sends the other branch value.
    enabled.value = false
}

@Suppress("unused")
fun sendConsentEvent(consent: Boolean = false) {
    // A true consent takes precedence. Otherwise the first-session flag chooses the value, and
    // reading config may run the lazy block that writes the clock.
    AdsModule.eventTracker.trackWithPriority(
        name = StringDecoder.decode(byteArrayOf(), byteArrayOf()),
        params = mapOf(
            StringDecoder.decode(byteArrayOf(112), byteArrayOf(10)) to
                if (consent) StringDecoder.decode(byteArrayOf(), byteArrayOf())
                else if (config.first) StringDecoder.decode(byteArrayOf(), byteArrayOf())
                else StringDecoder.decode(byteArrayOf(), byteArrayOf())
        ),
        priority = 2
    )
}

const val TIMEOUT_SECONDS = 60L
