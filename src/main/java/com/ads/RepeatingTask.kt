/*
 * Runs task on the Scheduler and lets the SuspendAction it returns decide what follows. DELAY runs
 * it again after duration, and STOP ends the run so that start can launch it again.
 */
package com.ads

import kotlin.time.Duration
import kotlinx.atomicfu.atomic

open class RepeatingTask(val duration: Duration, private val queue: Scheduler, private val task: () -> SuspendAction) {
    private val running = atomic(false)
    
    fun scheduleNext(duration: Duration? = null) {
        if (duration == null) {
            queue.runOnMain { doNext() }
        } else {
            queue.scheduleAfter(duration.inWholeMilliseconds) { doNext() }
        }
    }
    
    public fun start(duration: Duration? = null) {
        // compareAndSet turns repeated start calls into no-ops while a run is active.
        if (running.compareAndSet(false, true)) {
            scheduleNext(duration)
        }
    }
    
    private fun doNext() {
        val action = task()
        if (action == SuspendAction.STOP) {
            running.value = false
        } else if (action == SuspendAction.DELAY) {
            queue.scheduleAfter(duration.inWholeMilliseconds) { doNext() }
        }
    }
}
