/*
 * Base for responses that exposes the status code, the raw body and field lookup; jsonBody is
 * parsed from source on first access and then cached.
 */
package com.ads

import kotlinx.serialization.json.JsonObject

abstract class BaseResponse {
    abstract val source: BinaryData
    abstract val statusCode: Int
    abstract fun getField(k: String): String?

    val jsonBody: JsonObject by lazy {
        source.toJson()
    }

    override fun toString(): String {
        return StringAppender.newBuilder("status=").append(statusCode).append(",body=").append(source).toString()
    }
}
