/*
 * Byte data readable by index, with an index range and a JSON view built from its string form.
 */
package com.ads

import kotlinx.serialization.json.JsonObject

interface BinaryData {
    operator fun get(index: Int): Byte
    val size: Int
    fun isEmpty(): Boolean =
        size == 0

    fun range(): IntRange
    /**
     * The !! throws a NullPointerException when JsonUtils.asJsonObject returns null for the
     * toString text.
     */
    fun toJson(): JsonObject =
        JsonUtils.asJsonObject(toString())!!

    override fun toString(): String
}
