/*
 * Observer for one event that unregisters that event after remaining dispatches.
 */
package com.ads

class CountedEventHandler<T>(
    event: Int,
    func: (Int, T, EventHandlerContext) -> Unit,
    internal var remaining: Int,
): EventObserver<T>(func) {
    init {
        addEvents(event)
    }

    override fun dispatch(evt: Int, value: Any?, context: EventHandlerContext) {
        // With remaining 2, the second dispatch unregisters and forwards -1 instead of evt.
        val last = --remaining == 0
        if (last) {
            context.registry.unregister(evt)
        }
        super.dispatch(if (last) -1 else evt, value, context)
    }
}
