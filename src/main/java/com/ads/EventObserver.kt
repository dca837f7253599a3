/*
 * Pairs a handler function with the set of event ids it handles. addEvents returns this, so calls
 * can be chained. dispatch runs the function and keeps any exception it throws from reaching the
 * caller.
 */
package com.ads

open class EventObserver<T>(
    val func: (Int, T, EventHandlerContext) -> Unit,
) {
    companion object {
        private val logger = Logger<EventObserver<*>>()
    }

    /**
     * Because this is a set, adding the same id twice keeps a single entry.
     */
    var events = mutableSetOf<Int>()
    fun addEvents(vararg events: Int): EventObserver<T> {
        this.events.addAll(events.toList())
        return this
    }

    /**
     * The cast is unchecked, so a wrong data type fails inside func. It is then logged and
     * reported rather than thrown.
     */
    open fun dispatch(event: Int, data: Any?, context: EventHandlerContext) {
        try {
            @Suppress("UNCHECKED_CAST")
            func(event, data as T, context)
        } catch (ex: Throwable) {
            logger.e(ex) { "handle exception,event=$event" }
            ErrorReporter.report(ex, false)
        }
    }
}
