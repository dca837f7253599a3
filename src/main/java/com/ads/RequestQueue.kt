/*
 * Runs one Dispatcher at a time: process marks the queue busy, keeps the item's handler, and calls
 * the constructor callback with the item's code and payload. dequeue later hands the Action result
 * to that stored handler, clears the busy state, and returns the next queued item, or null when
 * the queue is empty. processNext starts the head item only while the queue is idle. If the
 * callback throws, a failure Action carrying the item's code and a status is redispatched on the
 * event bus.
 */
package com.ads

internal open class RequestQueue<T>(
    tag: Int,
    callback: (Int, T, ValueHolder) -> Unit
) : ListEntry<T, Dispatcher<*, *>>(tag, callback) {
    companion object {
        private val logger = Logger(RequestQueue::class)
    }

    val isBusy: Boolean
        get() = busy

    /**
     * True from process until the next dequeue; it also decides whether dequeue posts the handler
     * as a task or runs it inline.
     */
    private var busy = false
    /**
     * Handler taken from the item being processed; cleared on dequeue so one result reaches it at
     * most once.
     */
    private var pendingCallback: ((Action) -> Unit)? = null

    open fun dequeue(result: Action, eventBus: EventBus): Dispatcher<*, *>? {
        // busy is passed before it is reset, so the handler of an item still marked busy is posted
        // to the event bus rather than run inline.
        invokeCallback(pendingCallback, busy, result, eventBus)
        busy = false
        pendingCallback = null

        return if (queue.isNotEmpty()) {
            queue.removeFirst()
        } else {
            null
        }
    }

    override fun process(item: Dispatcher<*, *>, context: ValueHolder) {
        busy = true
        // Stored before the callback runs, so a dequeue made from inside the callback already
        // finds the handler.
        pendingCallback = item.asHandler()

        runCatching {
            @Suppress("UNCHECKED_CAST")
            val payload = item.payload as T
            callback(item.code, payload, context)
        }.onFailure { error ->
            logger.e(error) { StringDecoder.a(byteArrayOf(), byteArrayOf()) + item }
            AdLogger.logError(error, false)

            // For example, a CodedException with code 7 redispatches Action(code = item.code, id =
            // 0, status = 7); any other error uses status -1.
            val failure = if (error is CodedException) {
                {
                    context.eventBus.redispatch(
                        Action(
                            code = item.code,
                            id = 0,
                            status = error.code
                        )
                    )
                }
            } else {
                {
                    context.eventBus.redispatch(
                        Action(
                            code = item.code,
                            id = 0,
                            status = -1
                        )
                    )
                }
            }
            failure.invoke()
        }
    }

    override fun processNext(context: ValueHolder) {
        if (!busy) {
            // Only starts the head item when idle; a busy queue leaves it for the caller to take
            // from a later dequeue.
            process(queue.removeFirst(), context)
        }
    }

    fun invokeCallback(
        function: ((Action) -> Unit)?,
        async: Boolean,
        action: Action,
        eventBus: EventBus
    ) {
        if (function != null) {
            if (async) {
                // The handler runs inside the posted task, so its exceptions are caught and logged
                // there instead of reaching the caller.
                eventBus.postTask {
                    runCatching {
                        logger.debug { StringDecoder.a(byteArrayOf(), byteArrayOf()) + action }
                        function.invoke(action)
                    }.onFailure { error ->
                        logger.e(error) { StringDecoder.a(byteArrayOf(), byteArrayOf()) + action }
                        AdLogger.logError(error, ignore = false)
                    }
                }
            } else {
                runCatching {
                    logger.debug { StringDecoder.a(byteArrayOf(), byteArrayOf()) + action }
                    function.invoke(action)
                }.onFailure { error ->
                    logger.e(error) { StringDecoder.a(byteArrayOf(), byteArrayOf()) + action }
                    AdLogger.logError(error, ignore = false)
                }
            }
        } else {
            // No handler is stored, so the result is only logged as a warning.
            logger.warn { StringDecoder.a(byteArrayOf(), byteArrayOf()) + action }
        }
    }
}
