/*
 * Serializable record with five fields, turned into JSON with kotlinx.serialization. toJson
 * returns a JSON tree, toString returns JSON text, and the companion encodes a list of records
 * through JsonHelpers.
 */
package com.ads

import kotlin.jvm.JvmStatic
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

@Serializable
data class Record(
    val name: String,
    val value: String,
    val count: Int,
    val label: String,
    val enabled: Boolean
) : JsonConvertible {

    override fun toJson(): JsonElement = Json.encodeToJsonElement(this)

    override fun toString(): String = Json.encodeToString(this)

    companion object {
        // @JvmStatic lets Java call Record.toJsonString without going through Companion.
        @JvmStatic
        fun toJsonString(records: List<Record>): String {
            return JsonHelpers.toJsonElement(records).toString()
        }
    }
}
