/*
 * Holds serializable ad content; toJson and toString both encode through the generated serializer,
 * so toString gives JSON text instead of the usual data-class form.
 */
package com.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
public data class Payload(
    val title: String,
    val subtitle: String,
    val url: String,
    val imageUrl: String?,
    val description: String?,
) : JsonConvertible {

    override fun toJson(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

    override fun toString(): String = Json.encodeToString(serializer(), this)
}
