/*
 * Wraps a byte array as a PayloadSink whose logical length, size, may be shorter than the array.
 */
package com.ads

import kotlinx.serialization.json.JsonObject

class SizedByteArray(val data:ByteArray, override val size:Int = data.size): PayloadSink {
    override fun range() = IntRange(0, size - 1)
    override fun get(index: Int) = data[index]
    override fun write(index: Int, value: Byte) {
        data[index] = value
    }

    override fun toJson(): JsonObject {
        return JsonUtils.asJsonObject(toString())!!
    }
    /**
     * Only the first size bytes are decoded as UTF-8.
     */
    override fun toString(): String = data.decodeToString(0, size)
}
