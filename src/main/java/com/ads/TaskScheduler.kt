/*
 * Implements Scheduler by forwarding each call unchanged to the matching pool method on
 * Scheduler2.instance. A single instance is created on first access through the private holder
 * object.
 */
package com.ads

class TaskScheduler : Scheduler {
    companion object {
        val instance = SingletonHolder.instance
    }

    private object SingletonHolder {
        val instance = TaskScheduler()
    }

    override fun scheduleAfter(delay: Long, task: () -> Unit) {
        Scheduler2.instance.scheduleOnPool(delay, task)
    }

    override fun runOnMain(task: () -> Unit) {
        Scheduler2.instance.postToPool(task)
    }

    override fun scheduleUntil(interval: Long, task: () -> Boolean) {
        Scheduler2.instance.repeatOnPool(interval, task)
    }
}
