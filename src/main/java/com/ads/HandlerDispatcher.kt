package com.ads

import android.os.Handler
import android.os.HandlerThread
import kotlin.time.Duration

/**
 * Each instance gets its own HandlerThread, started lazily on first use of handler.
 */
internal class HandlerDispatcher(val name: String): Scheduler {
    private companion object {
        private fun runImmediately(fn: () -> Unit) = fn()

        private fun runDelayed(fn: () -> Unit) = fn()

        // Reschedules itself for as long as fn keeps returning true
        private fun pollStep(fn: () -> Boolean, dispatcher: HandlerDispatcher, dur: Duration) {
            if (fn()) dispatcher.repeatUntil(dur, fn)
        }
    }

    private val handlerLazy = lazy {
        val handlerThread = HandlerThread(
            "${AppConfig.sdkName}#handler#$name"
        ).apply {
            // As a daemon, the thread does not keep the JVM from exiting.
            isDaemon = true
            start()
        }

        Handler(handlerThread.looper)
    }

    val handler get() = handlerLazy.value

    override fun post2(fn: () -> Unit) {
        handler.post(
            { runImmediately(fn) }
        )
    }

    override fun postDelayed2(dur: Duration, fn: () -> Unit) {
        // The delay is truncated to whole milliseconds; for example, 1.9 ms posts with 1 ms.
        handler.postDelayed(
            { runDelayed(fn) }, dur.inWholeMilliseconds
        )
    }

    /**
     * The first fn call waits dur too. With dur 100 ms and fn returning true, true, false, calls
     * run near 100, 200 and 300 ms.
     */
    override fun repeatUntil(dur: Duration, fn: () -> Boolean) {
        handler.postDelayed(
            { pollStep(fn, this, dur) },
            dur.inWholeMilliseconds
        )
    }
}
