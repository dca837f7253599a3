package com.ads

import kotlinx.serialization.json.JsonObject

internal interface PayloadSink: SinkBase {
    fun toJson(): JsonObject {
        // This relies on the implementer's toString() being text asJsonObject accepts.
        val s = toString()

        return asJsonObject(s)
    }

    override fun write(i: Int, b: Byte)
}
