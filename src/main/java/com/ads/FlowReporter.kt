/*
 * Sends lifecycle analytics: a heartbeat event that tells the first heartbeat of a process from
 * later ones, and a flow-start path event whose f value comes from a stored first-open record.
 * That record is read once per process, lazily, and is written to storage on the first ever run.
 */
package com.ads

import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic

object FlowReporter {
    private val firstOpenInfo: Lazy<Pair<Boolean, String>> = lazy { readFirstOpenInfo() }
    const val HEARTBEAT_INTERVAL_SECONDS = 60L
    private val firstLaunch = atomic(true)

    fun getFirstOpenInfo() = firstOpenInfo.value

    fun reportHeartBeat() {
        Napier.d { heartBeatName() }
        CounterHub.INSTANCE.reportHeartbeat()

        SdkState.tracker.sendEvent(
            "heartbeat1",
            mapOf(
                "type" to "1",
                "h_time" to (if (firstLaunch.value) "1" else "2"),
                "c_time" to System.currentTimeMillis()
            )
        )
        // This is cleared only after the event is sent, so the first heartbeat in a process
        // carries h_time 1 and every later one carries 2.
        firstLaunch.value = false
    }

    /**
     * f：1 首次启动，2 非首次启动，3 从后台进入
     */
    fun reportFlowStart(fromBackground: Boolean = false) {
        // The first-open pair is cached by the lazy, so every non-background start during the
        // first run reports f=1, not just the first call.
        SdkState.tracker.sendPathEvent(
            "/flowsdk/start",
            mapOf(
                "f" to (if (fromBackground) "3" else if (getFirstOpenInfo().first) "1" else "2")
            )
        )
    }

    fun onStart() {
    }

    fun onStop() {
    }

    fun onDestroy() {
    }

    private fun heartBeatName() = "pushHeartBeat"

    private fun readFirstOpenInfo(): Pair<Boolean, String> {
        var firstOpen = false
        var firstOpenTime = MmkvStore.getInstance()!!.getString(CacheKeys.fopenTime)
        if (firstOpenTime == null) {
            firstOpen = true
            // startTime is stored as whole seconds here, so for example 12345 becomes "12".
            firstOpenTime = (SdkState.startTime / 1000).toString()
            MmkvStore.getInstance()!!
                .putString(CacheKeys.fopenTime, firstOpenTime, true)
        }
        return firstOpen to firstOpenTime
    }
}
