/*
 * Runs its handler on (event, payload) pairs: first the incoming pair, then every pair waiting in
 * the queue, which is then cleared. Handler exceptions are logged and reported per pair, so one
 * failure does not stop the rest.
 */
package com.ads

open class PairEventHandler<T>(
    event: Int,
    func: (Int, T, EventHandlerContext) -> Unit
) : EventStep<T, Pair<Int, Any?>>(event,func) {

    override fun onEvent(data: Pair<Int, Any?>, context: EventHandlerContext) {
        dispatchEvent(data, context)
        if (queue.isNotEmpty()) {
            queue.forEach {
                dispatchEvent(it, context)
            }
            queue.clear()
        }
    }

    @Suppress("UNCHECKED_CAST")
    open fun dispatchEvent(data: Pair<Int, Any?>, context: EventHandlerContext) {
        try {
            handler.invoke(data.first, data.second as T,context)
        } catch (e: Throwable) {
            logger.e(e){"doHandle exception,event=${data.first}"}
            ErrorReporter.report(e, false)
        }
    }

    override fun onStart(context: EventHandlerContext) {
        // Starts by taking the first queued pair, so the queue must not be empty here.
        val entry = queue.removeFirst()
        onEvent(entry, context)
    }

    companion object {
        private val logger = Logger<PairEventHandler<*>>()
    }
}
