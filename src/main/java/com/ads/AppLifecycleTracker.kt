/*
 * Tracks whether the app is in the foreground by counting started activities, and while it is,
 * runs a task on Delayer.pool every 60 seconds that calls SessionTracker.sendStartupEvent. Going
 * to the background posts a stop that cancels the task and keeps its remaining seconds, so the
 * next start resumes from that remainder instead of a full period. ScheduleState is shared between
 * the lifecycle callbacks and pool tasks and is guarded by synchronizing on it.
 */
package com.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.github.aakira.napier.Napier
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.atomicfu.atomic
import kotlin.jvm.Volatile

class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Future is volatile so the unlocked check in startScheduler sees writes made under the lock.
     */
    data class ScheduleState(
        @Volatile var future: ScheduledFuture<*>? = null,
        var delay: Long = 60L
    ) {
        // Drops the future and keeps the remaining delay, falling back to the full period
        fun reset(delay: Long) {
            future = null
            // For example, reset(23) keeps 23 seconds, while reset(0) or a negative value gives
            // 60.
            this.delay = if (delay <= 0L) 60L else delay
        }

        fun start(future: ScheduledFuture<*>) {
            this.future = future
            // Later restarts wait a full 60 seconds unless postStop records a remainder.
            delay = 60L
        }
    }

    companion object {
        private val instance by lazy { AppLifecycleTracker() }
        fun getInstance(): AppLifecycleTracker = instance
    }

    private var startedCount = 0
    private val backgrounded = atomic(false)

    private val scheduleState: ScheduleState = ScheduleState()

    fun startScheduler() {
        if (scheduleState.future != null) return
        synchronized(scheduleState) {
            // Repeated under the lock so two concurrent callers cannot both schedule a task.
            if (scheduleState.future != null) return
            val delay = scheduleState.delay
            Napier.d { q6.a(byteArrayOf(), byteArrayOf()) + delay }
            // The first run comes after delay seconds, then one every 60 seconds.
            val future = Delayer.pool.scheduleAtFixedRate({
                SessionTracker.sendStartupEvent()
            }, delay, 60, TimeUnit.SECONDS)
            scheduleState.start(future)
        }
    }

    fun postStart() = Delayer.postToPool {
        Napier.d { q6.a(byteArrayOf(), byteArrayOf()) }
        startScheduler()
    }

    fun postStop() = Delayer.postToPool {
        Napier.d { q6.a(byteArrayOf(), byteArrayOf()) }
        synchronized(scheduleState) {
            scheduleState.future?.let {
                // cancel(false) lets a run already in progress finish; if cancel fails, reset(0)
                // restores the full period.
                if (it.cancel(false)) {
                    val delay = it.getDelay(TimeUnit.SECONDS)
                    // A delay at or below zero means a run was due, so it is sent here rather than
                    // dropped.
                    if (delay <= 0L) {
                        SessionTracker.sendStartupEvent()
                    }
                    scheduleState.reset(delay)
                } else {
                    scheduleState.reset(0L)
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount > 0 && backgrounded.compareAndSet(true, false)) {
            // app is now in the foreground from a backgrounded state
            SessionTracker.sendConsentEvent(true)
            postStart()
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount <= 0 && backgrounded.compareAndSet(false, true)) {
            // app is now in the background
            postStop()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
