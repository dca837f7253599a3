/*
 * Runs callbacks on a background HandlerThread that is created on first use, with one thread per
 * dispatcher, named from the SDK name and this dispatcher's name. runOnMain posts to this thread's
 * looper, not the main one. scheduleAfter runs once after a delay, while scheduleUntil keeps
 * polling.
 */
package com.ads

import android.os.Handler
import android.os.HandlerThread

internal class HandlerDispatcher(val name: String): Scheduler {
    private companion object {
        private fun runImmediately(fn: () -> Unit) = fn()

        private fun runDelayed(fn: () -> Unit) = fn()

        // Reschedules itself for as long as fn keeps returning true
        private fun pollStep(fn: () -> Boolean, dispatcher: HandlerDispatcher, dur: Long) {
            if (fn()) dispatcher.scheduleUntil(dur, fn)
        }
    }

    /**
     * The thread is started only when handler is first read, and the default synchronized lazy
     * makes only one thread even under concurrent first calls.
     */
    private val handlerLazy = lazy {
        val handlerThread = HandlerThread(
            "${AppConfig2.sdkName}#handler#$name"
        ).apply {
            // This must be set before start(), and as a daemon the thread does not keep the JVM
            // alive.
            isDaemon = true
            start()
        }

        Handler(handlerThread.looper)
    }

    val handler get() = handlerLazy.value

    override fun runOnMain(fn: () -> Unit) {
        handler.post(
            { runImmediately(fn) }
        )
    }

    override fun scheduleAfter(dur: Long, fn: () -> Unit) {
        handler.postDelayed(
            { runDelayed(fn) }, dur
        )
    }

    /**
     * With dur 100 and fn returning true, true, then false, fn runs at about 100, 200 and 300 ms
     * and then stops.
     */
    override fun scheduleUntil(dur: Long, fn: () -> Boolean) {
        handler.postDelayed(
            { pollStep(fn, this, dur) },
            dur
        )
    }
}
