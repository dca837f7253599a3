/*
 * Pairs an event id and payload with an optional callback that receives a result code, a formatted
 * message and a result of type R.
 */
package com.ads

import io.github.aakira.napier.Napier

class CallbackEvent<T,R>(
    val event: Int,
    val data: T,
    val callback: ((Int, String, R?) -> Unit)? = null
) {
    /**
     * Unlike doCallback, this passes message.data through as the result, cast unchecked to R.
     */
    @Suppress("UNCHECKED_CAST")
    inline fun toHandler(): (CallbackMessage) -> Unit = { message: CallbackMessage ->
        callback?.invoke(message.ret, ErrorReporter.formatMessage(message.text), message.data as R)
    }

    fun doCallback(message: CallbackMessage) {
        // Always hands null as the result. Exceptions thrown by the callback are logged and
        // reported here instead of being rethrown.
        try {
            callback?.invoke(message.ret, ErrorReporter.formatMessage(message.text), null)
        } catch (e: Throwable) {
            Napier.e(tag = CallbackEvent::class.simpleName) { "doCallback exception,$message" }
            ErrorReporter.report(e, false)
        }
    }

    override fun toString(): String {
        return "${CallbackEvent::class.simpleName}=event-$event"
    }
}
