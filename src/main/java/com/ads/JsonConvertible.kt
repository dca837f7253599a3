/*
 * Lets a type turn itself into a kotlinx.serialization JsonElement.
 */
package com.ads

import kotlinx.serialization.json.JsonElement

interface JsonConvertible {
    fun toJsonElement(): JsonElement
}
