/*
 * Repeats a task on a scheduler until it reports DONE, and blocks a second loop from starting
 * meanwhile. start begins the loop only if none is running, either now on main or after
 * delayFirst. Each execute runs the factory and, on REPEAT, schedules itself again after delay.
 */
package com.ads

import kotlin.time.Duration
import kotlinx.atomicfu.atomic

open class RetryScheduler(internal val delay: Duration, private val scheduler: Scheduler, private val factory: () -> DispatchResult) {
    private val running = atomic(false)

    fun execute() {
        when (factory()) {
            DispatchResult.REPEAT -> scheduler.scheduleAfter(delay.inWholeMilliseconds, ::execute)
            // Results other than REPEAT and DONE stop rescheduling without clearing running.
            DispatchResult.DONE -> running.value = false
            else -> {}
        }
    }

    fun start(delayFirst: Duration? = null) {
        // The compare-and-set lets only one of several concurrent start calls begin the loop.
        if (running.compareAndSet(expect = false, update = true)) {
            scheduleWithDelay(delayFirst)
        }
    }

    private fun scheduleWithDelay(delayFirst: Duration? = null) {
        if (delayFirst == null) scheduler.runOnMain(::execute)
        else scheduler.scheduleAfter(delayFirst.inWholeMilliseconds, ::execute)
    }
}
