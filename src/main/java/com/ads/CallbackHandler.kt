/*
 * Event step that handles CallbackEvents one at a time and delivers each result to the callback
 * carried by its event. onEvent marks a call in progress, keeps the event's callback and runs the
 * handler. The callback is invoked later, when finishMessage receives the CallbackMessage.
 * finishMessage also clears the in-progress state and returns the next queued event. If the
 * handler throws, the failure is fed back through eventQueue.handleCallback as an error message
 * instead.
 */
package com.ads

open class CallbackHandler<T>(
    event: Int,
    handler: (Int, T, EventHandlerContext) -> Unit,
) : EventStep<T, CallbackEvent<*, *>>(event, handler) {
    companion object {
        private val logger = Logger(CallbackHandler::class)
    }

    /**
     * True from onEvent until finishMessage; while set, onStart does not dispatch a new event.
     */
    var calling = false
        private set
    /**
     * The current event's callback, cleared in finishMessage so that a result cannot be delivered
     * twice.
     */
    private var callbackHolder: ((CallbackMessage) -> Unit)? = null
    override fun onEvent(data: CallbackEvent<*, *>, context: EventHandlerContext) {
        calling = true
        callbackHolder = data.toHandler()
        try {
            @Suppress("UNCHECKED_CAST")
            handler.invoke(data.event, data.data as T, context)
        } catch (e: Throwable) {
            logger.error(message = { "handle exception,$data" }, throwable = e)
            ErrorReporter.report(e, false)
            if (e is SdkException) {
                // The message carries 0 and the exception's own code; any other throwable gets -1.
                context.eventQueue.handleCallback(CallbackMessage(data.event, 0, e.code))
            } else {
                context.eventQueue.handleCallback(CallbackMessage(data.event, 0, -1))
            }
        }
    }

    override fun onStart(context: EventHandlerContext) {
        if (!calling) {
            dispatch(queue.removeFirst(), context)
        }
    }

    // Delivers the result to the pending callback and hands back the next queued event, if any
    open fun finishMessage(
        msg: CallbackMessage,
        eventQueue: EventBus,
    ): CallbackEvent<*, *>? {
        // calling is passed before it is reset, so a result for an in-progress call is posted to
        // the main thread.
        invokeCallback(callbackHolder, calling, msg, eventQueue)
        calling = false
        callbackHolder = null
        return if (queue.isNotEmpty()) queue.removeFirst() else null
    }

    fun invokeCallback(
        holder: ((CallbackMessage) -> Unit)?,
        postToMain: Boolean,
        msg: CallbackMessage,
        eventQueue: EventBus,
    ) {
        // Callback exceptions are logged and reported but never rethrown. A missing callback only
        // logs a warning.
        if (holder != null) {
            if (postToMain) {
                eventQueue.postToMain {
                    try {
                        logger.debug { "callback1 - $msg" }
                        holder.invoke(msg)
                    } catch (e: Throwable) {
                        logger.error(message = { "callback fail,$msg" }, throwable = e)
                        ErrorReporter.report(e, false)
                    }
                }
            } else {
                try {
                    logger.debug { "callback2 - $msg" }
                    holder.invoke(msg)
                } catch (e: Throwable) {
                    logger.error(message = { "callback fail,$msg" }, throwable = e)
                    ErrorReporter.report(e, false)
                }
            }
        } else {
            logger.warn { "no callback,$msg" }
        }
    }
}
