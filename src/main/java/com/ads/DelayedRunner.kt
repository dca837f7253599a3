/*
 * Runs callbacks on a single lazily started daemon HandlerThread whose name ends with the given
 * suffix. Every method posts to that one looper, so tasks run one at a time in the order they were
 * posted.
 */
package com.ads

import android.os.Handler
import android.os.HandlerThread

class DelayedRunner(
    private val threadSuffix: String
) : Scheduler {

    val name: String
        get() = threadSuffix

    /**
     * The thread is created and started on the first post, not at construction, and name only
     * reports the suffix.
     */
    private val handler: Lazy<Handler> = lazy {
        HandlerThread(StringDecoder.decode(byteArrayOf(), byteArrayOf()) + threadSuffix).apply {
            isDaemon = true
            start()
        }.let { Handler(it.looper) }
    }

    override fun runOnMain(function: () -> Unit) {
        // Posts to the background thread's looper, not to the Android main thread.
        handler.value.post {
            function()
        }
    }

    override fun scheduleAfter(delay: Long, function: () -> Unit) {
        handler.value.postDelayed({
            function()
        }, delay)
    }

    // Re-schedules itself for as long as function returns true
    override fun scheduleUntil(delay: Long, function: () -> Boolean) {
        // Each run re-posts only after it finishes, so the gap is measured from the end of one
        // run. With delay 500 and results true, true, false, function runs three times.
        handler.value.postDelayed({
            val continueRunning = function()
            if (continueRunning) {
                scheduleUntil(delay, function)
            }
        }, delay)
    }
}
