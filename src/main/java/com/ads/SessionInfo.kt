/*
 * Holds session identifiers and locale, rendering them as a JSON tree or string via
 * kotlinx.serialization.
 */
package com.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class SessionInfo constructor(
    val appId: String,
    val deviceId: String,
    val sessionToken: String,
    val locale: String
) : JsonConvertible {

    // Serialized, but not part of equals, hashCode or copy
    var referrer: String? = null
    var campaign: String? = null

    /**
     * Default Json settings omit referrer and campaign from the output while they still hold their
     * null defaults.
     */
    override fun toJson(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

    override fun toString(): String {
        return Json.encodeToString(this)
    }


}
