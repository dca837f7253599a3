/*
 * Wraps one EventBus for handlers; eventQueue and registry both return that same bus.
 */
package com.ads

data class EventHandlerContext(val bus: EventBus) {
    val eventQueue: EventBus get() = bus
    val registry: EventBus get() = bus

    override fun toString(): String = StringDecoder.decode(byteArrayOf(), byteArrayOf()) + bus + ")"
}
