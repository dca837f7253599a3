package com.ads

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

// ---------------------------------------------------------------------------
// Scheduling primitives.
//
// - A shared main-looper handler for posting to the main thread.
// - A shared `ScheduledThreadPoolExecutor` with 4 core threads and a
//   10-minute keep-alive; core threads may time out when idle.
// - Helpers for "post to main", "post to pool", "submit scheduled on pool",
//   and for repeating-until-false tasks both on the main thread and on the pool.
// ---------------------------------------------------------------------------

object Delayer {
    /** Main-thread handler, shared pool and named schedulers used by [Delayer]. */
    object SharedExecutors {
        /** Handler bound to the main looper. */
        val mainHandler = Handler(Looper.getMainLooper())

        /** Shared scheduled executor for background + scheduled work. */
        val pool: ScheduledThreadPoolExecutor =
            ScheduledThreadPoolExecutor(
                4,
            ).apply {
                setKeepAliveTime(600L, TimeUnit.SECONDS)
                allowCoreThreadTimeOut(true)
            }

        /** Scheduler slots keyed by alias; strongly referenced for the process lifetime. */
        val runners = ConcurrentHashMap<String, DelayedRunner>()
    }

    /**
     * Return a [Scheduler] for [alias]: the shared [DelayedRunner] registered under
     * [alias], or — when [alias] is empty — a new [DelayedRunner] of its own.
     */
    fun getOrCreate(alias: String = ""): Scheduler {
        if (alias == "") return DelayedRunner(alias)
        return SharedExecutors.runners.getOrPut(alias) { DelayedRunner(alias) }
    }

    /** Post [task] to the main looper (fire-and-forget). */
    fun postToMain(task: () -> Unit) {
        SharedExecutors.mainHandler.post {
            invokeOnMain { task() }
        }
    }

    /** Post [task] to the main looper after [delay]. */
    fun postDelayedOnMain(
        delay: Duration,
        task: () -> Unit,
    ) {
        SharedExecutors.mainHandler.postDelayed(
            {
                invokeDelayed { task() }
            },
            delay.inWholeMilliseconds,
        )
    }

    /** Post [task] to the shared executor (fire-and-forget). */
    fun postToPool(task: () -> Unit) {
        SharedExecutors.pool.execute {
            invokeFromPool { task() }
        }
    }

    /** Submit [task] on the shared pool after [delay]. */
    fun scheduleOnPool(
        delay: Duration,
        task: () -> Unit,
    ) {
        SharedExecutors.pool.schedule(
            {
                invokeScheduled { task() }
            },
            delay.inWholeMilliseconds,
            (TimeUnit.MILLISECONDS),
        )
    }

    /** Repeat [task] on the main looper every [period] until it returns false. */
    fun repeatOnMain(
        period: Duration,
        task: () -> Boolean,
    ) {
        SharedExecutors.mainHandler.postDelayed(
            { mainRepeatTick(task, period) },
            period.inWholeMilliseconds,
        )
    }

    // Bodies of the posted and scheduled tasks: each simply runs the given block.
    private fun invokeOnMain(function: () -> Unit) {
        function()
    }

    private fun invokeDelayed(function: () -> Unit) {
        function()
    }

    private fun invokeFromPool(function: () -> Unit) {
        function()
    }

    private fun invokeScheduled(function: () -> Unit) {
        function()
    }

    private fun mainRepeatTick(
        task: () -> Boolean,
        period: Duration,
    ) {
        if (task()) {
            repeatOnMain(period, task)
        }
    }

    /** Repeat [task] on the shared pool every [period] until it returns false. */
    fun repeatOnPool(
        period: Duration,
        task: () -> Boolean,
    ) {
        SharedExecutors.pool.schedule(
            { poolRepeatTick(task, period) },
            period.inWholeMilliseconds,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun poolRepeatTick(task: () -> Boolean, period: Duration) {
        if (task()) repeatOnPool(period, task)
    }

    /** True when the current thread is Android's main looper thread. */
    fun isMainThread(): Boolean = Looper.getMainLooper() == Looper.myLooper()

    /** Run [task] inline when already on the main thread; otherwise post it there. */
    fun runOnUi(task: () -> Unit) {
        if (isMainThread()) {
            task()
        } else {
            SharedExecutors.mainHandler.post {
                invokeOnMain { task() }
            }
        }
    }
}
