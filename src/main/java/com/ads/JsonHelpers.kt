/*
 * Reads typed values out of kotlinx.serialization JsonObjects leniently and converts plain Kotlin
 * values into JsonElements. Getters return null when the key is missing, the element has the wrong
 * shape, or its text cannot be parsed, and the OrDefault wrappers use their fallback only in that
 * null case. Numeric and boolean getters go through the JsonPrimitive extensions, which handle
 * quoted and unquoted primitives differently. List getters drop elements that fail conversion
 * instead of failing the whole list.
 */
package com.ads

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Primitives yield their raw content without quotes, while objects and arrays come back as JSON
 * text, so {"a":1} becomes the string {"a":1}.
 */
fun toStringOrNull(element: JsonElement): String? {
    return when {
        element is JsonNull -> null
        element is JsonPrimitive -> element.content
        else -> element.toString()
    }
}

fun getBoolean(json: JsonObject, key: String): Boolean? {
    val e = json[key]
    // Gives null both for a missing key and for an object or array value.
    return (e as? JsonPrimitive)?.toBoolean()
}

fun getDouble(json: JsonObject, key: String): Double? {
    val e = json[key]
    return (e as? JsonPrimitive)?.toDouble()
}

fun getDoubleList(json: JsonObject, key: String): List<Double>? {
    val arr = getJsonArray(json, key) ?: return null
    // Elements that are not primitives or do not parse are skipped, so [1, "x", 2.5] gives [1.0,
    // 2.5].
    return arr.mapNotNull { (it as? JsonPrimitive)?.toDouble() }
}

fun getLong(json: JsonObject, key: String): Long? {
    val e = json[key]
    return (e as? JsonPrimitive)?.toLong()
}

fun getLongList(json: JsonObject, key: String): List<Long>? {
    val arr = getJsonArray(json, key) ?: return null
    return arr.mapNotNull { (it as? JsonPrimitive)?.toLong() }
}

fun getJsonObject(json: JsonObject, key: String): JsonObject? {
    return json[key] as? JsonObject
}

fun getString(json: JsonObject, key: String): String? {
    // A key holding JsonNull and a missing key both give null.
    return json[key]?.let { toStringOrNull(it) }
}

fun getStringList(json: JsonObject, key: String): List<String>? {
    val arr = getJsonArray(json, key) ?: return null
    // Nested objects or arrays inside the list come through as JSON text, and JsonNull elements
    // are dropped.
    return arr.mapNotNull { elem -> toStringOrNull(elem) }
}

fun getJsonArray(json: JsonObject, key: String): JsonArray? {
    return json[key] as? JsonArray
}

fun JsonPrimitive.toDouble(): Double? {
    // Quoted values are parsed as text, so "3.5" gives 3.5 and "abc" gives null. Unquoted content
    // is first compared with decoded constants and otherwise parsed, so 42 gives 42.0.
    if (isString) return content.toDoubleOrNull()
    return when (content) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> 1.0
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> 0.0
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> null
        else -> content.toDoubleOrNull()
    }
}

fun JsonPrimitive.toLong(): Long? {
    // An unquoted 3.5 does not parse as a Long and gives null, not 3.
    if (isString) return content.toLongOrNull()
    return when (content) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> 1L
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> 0L
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> null
        else -> content.toLongOrNull()
    }
}

fun JsonPrimitive.toBoolean(): Boolean? {
    // Any non-empty quoted string is true, including a quoted word such as "no", and an empty one
    // is false. Unquoted numbers are true when nonzero, so 0 and 0.0 give false and 2 gives true.
    return if (isString) content.isNotEmpty() else when (content) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> true
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> false
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> null
        else -> content.toDoubleOrNull()?.let { it != 0.0 }
    }
}

/**
 * The default replaces only a null result, meaning a missing key, the wrong shape or unparsable
 * text, and the same holds for the other OrDefault functions.
 */
fun getBooleanOrDefault(json: JsonObject, key: String, defaultValue: Boolean): Boolean {
    return getBoolean(json, key) ?: defaultValue
}

fun getDoubleOrDefault(json: JsonObject, key: String, defaultValue: Double): Double {
    return getDouble(json, key) ?: defaultValue
}

fun getLongOrDefault(json: JsonObject, key: String, defaultValue: Long): Long {
    return getLong(json, key) ?: defaultValue
}

fun getStringOrDefault(json: JsonObject, key: String, defaultValue: String): String {
    return getString(json, key) ?: defaultValue
}

fun toJsonElement(value: Any?): JsonElement {
    // Recurses through maps, lists and arrays. A value that is also a Map or List is converted as
    // a collection before the JsonConvertible branch is reached, and unmatched types become
    // JsonNull.
    return when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        // Map entries whose value converts to JsonNull are left out
        is Map<*, *> -> JsonObject(
            value.entries.mapNotNull { (k, v) ->
                val element = toJsonElement(v)
                // Keys are stringified and entries converting to JsonNull are dropped, so
                // mapOf("a" to 1, "b" to null) gives {"a":1}. If two keys stringify alike, toMap
                // keeps the later one.
                if (element !is JsonNull) k.toString() to element else null
            }.toMap()
        )
        is List<*> -> JsonArray(value.map { toJsonElement(it) })
        is Array<*> -> JsonArray(value.map { toJsonElement(it) })
        is JsonConvertible -> value.toJson()
        else -> JsonNull
    }
}

/**
 * Unquoted numbers containing a '.' become Double and others Long, so 1e5, which has no dot, fails
 * toLongOrNull and yields null.
 */
fun JsonPrimitive.toValue(): Any? = if (isString) content else when (content) {
    StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> true
    StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> false
    StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> null
    else -> if (content.contains('.')) content.toDoubleOrNull() else content.toLongOrNull()
}

/**
 * These extensions forward to the getters above and follow the same null rules.
 */
fun JsonObject.optString(key: String): String? = getString(this, key)

fun JsonObject.optLong(key: String): Long? = getLong(this, key)

fun JsonObject.optArray(key: String): JsonArray? = getJsonArray(this, key)
