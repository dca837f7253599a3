/*
 * Wraps CallbackHandler so hook(true) runs before each dispatch and hook(false) runs after
 * finishMessage, even when finishMessage returns null.
 */
package com.ads

class HookedEventHandler<T>(event: Int, func: (Int, T, EventHandlerContext) -> Unit, val hook: (Boolean) -> Unit) : CallbackHandler<T>(event, func) {
    override fun finishMessage(message: CallbackMessage, eventQueue: EventBus): CallbackEvent<*, *>? {
        return super.finishMessage(message, eventQueue).apply{
            hook(false)
        }
    }

    override fun dispatch(data: CallbackEvent<*, *>, context: EventHandlerContext) {
        hook(true)
        super.dispatch(data, context)
    }
}
