/*
 * A singleton Scheduler that passes every call unchanged to TaskRunner.MainThreadTaskRunner. The
 * nested Holder object creates the single instance the first time instance is read.
 */
package com.ads

class DelayScheduler private constructor() : Scheduler {
    companion object {
        val instance: DelayScheduler = Holder.instance
    }

    override fun postDelayed(dur: Long, fn: () -> Unit) {
        TaskRunner.MainThreadTaskRunner.postDelayed(dur, fn)
    }

    override fun post(fn: () -> Unit) {
        TaskRunner.MainThreadTaskRunner.post(fn)
    }

    override fun repeatUntil(dur: Long, fn: () -> Boolean) {
        TaskRunner.MainThreadTaskRunner.repeatUntil(dur, fn)
    }

    private object Holder {
        val instance = DelayScheduler()
    }
}
