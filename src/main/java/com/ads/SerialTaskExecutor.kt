package com.ads

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.time.Duration

/**
 * Runs queued tasks one at a time in enqueue order; the running flag keeps at most one run() loop
 * active.
 */
class SerialTaskExecutor : Scheduler, Runnable {
    val tasks = LinkedBlockingQueue<Runnable>()
    var running: AtomicBoolean = AtomicBoolean(false)
    val lock = ReentrantReadWriteLock()

    fun enqueue(task: Runnable) {
        // The read lock lets producers add concurrently but excludes run()'s empty check, so a
        // task added just as running turns false always starts a new loop.
        lock.read {
            tasks.add(task)
            if (running.compareAndSet(false, true)) {
                ThreadPoolHolder.executor.execute(this)
            }
        }
    }

    /**
     * Delayed work still goes through the queue, so it stays serial with other tasks.
     */
    override fun postDelayed(dur: Duration, fn: () -> Unit) {
        ThreadPoolHolder.executor.schedule({ enqueue { fn() } }, dur.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }

    override fun run() {
        var taskCount = 0
        while (true) {
            var task: Runnable? = null
            lock.write {
                if (tasks.isEmpty()) {
                    running.set(false)
                    return
                }
                // After a batch, hand the rest back to the pool so this thread is released
                if (++taskCount > MAX_TASKS_PER_BATCH) {
                    ThreadPoolHolder.executor.execute(this)
                    return
                }
                task = tasks.poll()
            }
            // Runs outside the lock so producers are not blocked while the task executes; a task
            // that throws is reported and the loop goes on, so running is always reset.
            runCatching { task?.run() }.onFailure { AdLogger.instance.logError(it, true) }
        }
    }

    override fun post(fn: () -> Unit) {
        enqueue { fn() }
    }

    /**
     * Waits dur before the first run too; reschedules after each run that returns true.
     */
    override fun repeatUntil(dur: Duration, fn: () -> Boolean) {
        ThreadPoolHolder.executor.schedule(
            {
                enqueue {
                    if (fn()) {
                        repeatUntil(dur, fn)
                    }
                }
            },
            dur.inWholeMilliseconds,
            TimeUnit.MILLISECONDS
        )
    }

    companion object {
        const val MAX_TASKS_PER_BATCH = 5
    }
}
