package com.ads

data class Context2(val bus: EventBus) {
    override fun toString(): String = StringObfuscator.decode(byteArrayOf(), byteArrayOf()) + bus + ")"
}
