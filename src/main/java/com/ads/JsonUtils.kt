/*
 * Parses with the default Json. Malformed text and JSON that is valid but not an object both give
 * null.
 */
package com.ads

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object JsonUtils {
    /**
     * The JSON object in s, or null when s is not one.
     */
    fun asJsonObject(s: String): JsonObject? = runCatching { Json.parseToJsonElement(s) as? JsonObject }.getOrNull()
}
