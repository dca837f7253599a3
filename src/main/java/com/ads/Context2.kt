package com.ads

typealias HandlerContext = Context2
typealias EventHandlerContext = Context2

data class Context2(val bus: EventBus) {
    val eventQueue: EventBus get() = bus
    val registry: EventBus get() = bus

    override fun toString(): String = StringDecoder.decode(byteArrayOf(), byteArrayOf()) + bus + ")"
}
