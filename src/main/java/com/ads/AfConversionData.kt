/*
 * parse needs all four keys as JSON primitives and returns null when any is missing or not a
 * primitive, or when asJsonObject gives null. Example: an object without "af_sub2" parses to null.
 * A number parses to its text. A JSON null, which kotlinx.serialization treats as a primitive,
 * parses to "null".
 */
package com.ads

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The install's attribution as AppsFlyer reports it (Sdk's AFConversion). toString is the JSON
 * that parse reads back, as the store keeps it.
 */
data class AfConversionData(
    val mediaSource: String,
    val campaign: String,
    val sub1: String,
    val sub2: String,
) {
    override fun toString(): String = buildJsonObject {
        put("media_source", mediaSource)
        put("campaign", campaign)
        put("af_sub1", sub1)
        put("af_sub2", sub2)
    }.toString()

    companion object {
        fun parse(json: String): AfConversionData? {
            val obj = JsonUtils.asJsonObject(json) ?: return null
            val field = { k: String -> (obj[k] as? JsonPrimitive)?.content }
            return AfConversionData(
                field("media_source") ?: return null,
                field("campaign") ?: return null,
                field("af_sub1") ?: return null,
                field("af_sub2") ?: return null,
            )
        }
    }
}
