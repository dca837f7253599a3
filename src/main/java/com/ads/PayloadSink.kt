package com.ads

import kotlinx.serialization.json.JsonObject

internal interface PayloadSink: BinaryData {
    override fun toJson(): JsonObject {
        // This relies on the implementer's toString() being text asJsonObject accepts.
        val s = toString()

        return JsonUtils.asJsonObject(s)!!
    }

    fun write(i: Int, b: Byte)
}
