/*
 * Scheduler that hands every call straight to Bootstrap.MainThreadTaskRunner, passing
 * repeatUntil's Long through unchanged, with one shared instance kept in a nested holder object
 * built on first access.
 */
package com.ads

import kotlin.time.Duration

class DefaultScheduler : Scheduler {
    private object Holder {
        val defaultInstance = DefaultScheduler()
    }

    override fun post(fn: () -> Unit) {
        Bootstrap.MainThreadTaskRunner.post(fn)
    }

    override fun postDelayed(dur: Duration, fn: () -> Unit) {
        Bootstrap.MainThreadTaskRunner.postDelayed(dur, fn)
    }

    override fun repeatUntil(dur: Long, fn: () -> Boolean) {
        Bootstrap.MainThreadTaskRunner.repeatUntil(dur,fn)
    }

    companion object {
        fun getInstance(): DefaultScheduler = Holder.defaultInstance
    }
}
