package com.ads

/**
 * Queue-backed event dispatcher for events carrying a `Pair<Int, T>` payload.
 */
internal open class PairEventQueue<T>(
    maxSize: Int,
    callback: (Int, T, ValueHolder) -> Unit,
) : RequestBatch<Pair<Int, T>>(maxSize, callback) {

    companion object {
        private val logger = Logger(PairEventQueue::class)
    }

    /**
     * Delivers the given event first, then every event still queued in queue order, so one call
     * empties the queue.
     */
    override fun dispatch(data: Pair<Int, T>, context: ValueHolder) {
        invokeHandler(data, context)
        // Also delivers the events that are still queued
        if (submitQueue.isNotEmpty()) {
            for (pending in submitQueue) {
                invokeHandler(pending, context)
            }
            // Cleared only after the loop so the queue is not modified while being iterated;
            // events already delivered are not sent again.
            submitQueue.clear()
        }
    }

    override fun dispatchNext(context: ValueHolder) {
        // Taking the head also flushes everything behind it through dispatch.
        dispatch(submitQueue.removeFirst(), context)
    }

    open fun invokeHandler(data: Pair<Int, T>, context: ValueHolder) {
        // Catching here keeps a failing callback from stopping delivery of the remaining queued
        // events.
        try {
            callback.invoke(data.first, data.second, context)
        } catch (e: Throwable) {
            // The message is built only when logged, from the event's Int key.
            logger.error(e) { StringCipher.decode(byteArrayOf(), byteArrayOf()) + AdLogger.instance.resolveMessage(data.first) }
            AdLogger.instance.logError(e, false)
        }
    }
}
