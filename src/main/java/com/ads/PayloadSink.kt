/*
 * toJson parses this object's own toString text, and the !! throws when it doesn't parse.
 */
package com.ads

import kotlinx.serialization.json.JsonObject

internal interface PayloadSink: BinaryData {
    override fun toJson(): JsonObject {
        return JsonUtils.asJsonObject(toString())!!
    }

    fun write(index: Int, value: Byte)
}
