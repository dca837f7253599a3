/*
 * Decodes JSON text or bytes into a JsonObject and returns null instead of throwing on any decode
 * failure, and turns any throwable into a ProtocolException tagged with a phase.
 */
package com.ads

import io.github.aakira.napier.Napier
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * JSON parsing and error conversion.
 */
object JsonParser {

    fun parseJson(json: String): JsonObject? {
        return try {
            // The nullable serializer makes a literal JSON null yield null instead of an
            // exception.
            Json.decodeFromString(JsonObject.serializer().nullable, json)
        } catch (e: Throwable) {
            Napier.e(e, SafeText.codec.decode(byteArrayOf(), byteArrayOf(10))) { SafeText.decode(byteArrayOf(), byteArrayOf()) }
            null
        }
    }

    fun parseJsonBytes(bytes: ByteArray): JsonObject? {
        // Empty input returns null at once, without decoding or logging.
        if (bytes.isEmpty()) return null
        return parseJson(bytes.decodeToString())
    }

    /** Wraps any error in a ProtocolException; ProtocolExceptions pass through. */
    fun toSyncError(e: Throwable, phase: String): ProtocolException {
        if (e is ProtocolException) return e
        return ProtocolException(phase, cause = e)
    }
}
