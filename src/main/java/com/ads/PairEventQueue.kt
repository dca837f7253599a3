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

    override fun dispatch(data: Pair<Int, T>, macro: ValueHolder) {
        invokeHandler(data, macro)
        // Also delivers the events that are still queued
        if (submitQueue.isNotEmpty()) {
            for (pending in submitQueue) {
                invokeHandler(pending, macro)
            }
            submitQueue.clear()
        }
    }

    override fun dispatchNext(macro: ValueHolder) {
        dispatch(submitQueue.removeFirst(), macro)
    }

    open fun invokeHandler(data: Pair<Int, T>, macro: ValueHolder) {
        try {
            callback.invoke(data.first, data.second, macro)
        } catch (e: Throwable) {
            logger.error(e) { StringCipher.decode(byteArrayOf(), byteArrayOf()) + AdLogger.instance.resolveMessage(data.first) }
            AdLogger.instance.logError(e, false)
        }
    }
}
