package com.ads

import io.github.aakira.napier.Napier

/**
 * Request sending with a session-label retry, response error checks and
 * query-string construction.
 */
object ApiClient {

    /**
     * Validate the HTTP response status: any transport error, or a status outside
     * 200..399, becomes an [ApiError]. Used for requests that don't inspect the response body.
     */
    fun checkHttpStatus(error: ApiError?, session: JsonConfig?): ApiError? {
        if (error != null) return error
        val status = session!!.statusCode
        if (status in 200..399) return null
        return ApiError(status, StringDecoder.decode(byteArrayOf(), byteArrayOf()), ErrorCodes.UNKNOWN_ERROR)
    }

    /**
     * Validate the response body on top of [checkHttpStatus]: a missing JSON body is an
     * error, and so is a body whose numeric field read here equals 0.
     *
     * This is the default error mapper for [sendRequest].
     */
    fun checkBodyError(error: ApiError?, session: JsonConfig?): ApiError? {
        val base = checkHttpStatus(error, session)
        if (base != null) return base
        val s = session!!
        val json = s.json ?: return ApiError(-1, StringDecoder.decode(byteArrayOf(), byteArrayOf()) + s.buildSource(), ErrorCodes.UNKNOWN_ERROR)
        val code = JsonHelpers.getLongOrDefault(json, StringDecoder.decode(byteArrayOf(), byteArrayOf()), -1L)
        if (code == 0L) {
            return ApiError(-1, StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + s.buildSource(), ErrorCodes.UNKNOWN_ERROR)
        }
        return null
    }

    /**
     * Send [request] through [HttpExecutor] with [errorCheck] applied to the response.
     *
     * If the response body carries a nested object with a new session label, the label
     * is stored in [source] and the request is sent once more with the rebuilt path.
     */
    fun sendRequest(
        logLabel: String,
        source: SessionIdSource,
        request: ApiRequest,
        onResponse: (ApiError?, JsonConfig?) -> Unit,
        errorCheck: (ApiError?, JsonConfig?) -> ApiError? = ::checkBodyError,
    ): Unit {
        request.path.value = source.buildId(logLabel)
        HttpExecutor.execute(request, { error, session ->
            if (error != null) {
                onResponse(error, null)
                return@execute
            }
            val s = session!!
            val body = s.json
            val nested = JsonHelpers.getJsonObject(body, StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            if (nested == null) {
                onResponse(null, s)
                return@execute
            }
            val label = JsonHelpers.getString(nested, StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
            Napier.i(tag = StringDecoder.decode(byteArrayOf(), byteArrayOf())) {
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) + logLabel + StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + label
            }
            if (label.isNullOrEmpty()) {
                onResponse(null, s)
                return@execute
            }
            // store the new label and resend with the rebuilt path
            source.setLabel(label)
            val newer = request.withPath(source.buildId(logLabel))
            HttpExecutor.execute(newer, onResponse, errorCheck)
        }, errorCheck)
    }

    /**
     * Flatten [params] into a query string: nested maps become `key[sub]` entries, list
     * items are added one by one and null values omit the key entirely.
     * Top-level keys are URL-encoded unless [raw] is set.
     */
    fun buildQuery(params: Map<String, Any?>, raw: Boolean = true): String {
        val encodeKey: (String) -> String = if (raw) {
            { it -> it }
        } else {
            { it -> UrlCodec.urlEncode(it) }
        }
        val pairs = mutableListOf<String>()
        for ((key, value) in params) {
            flattenParam(value, pairs, encodeKey(key))
        }
        return pairs.joinToString(StringDecoder.decode(byteArrayOf(48), byteArrayOf(10)))
    }

    fun flattenParam(value: Any?, out: MutableList<String>, key: String) {
        if (value == null) return
        when (value) {
            is Map<*, *> -> value.forEach { (k, v) -> if (k != null) flattenParam(v, out, "$key[${UrlCodec.urlEncode(k.toString())}]") }
            is List<*> -> for (item in value) flattenParam(item, out, key + StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            else -> out.add("$key=${UrlCodec.urlEncode(value.toString())}")
        }
    }

    /**
     * Follow 301/302 responses up to [retriesLeft] times (301 only when [isRaw] is false),
     * using the value read from the response as the new path. The status is checked
     * with [checkHttpStatus].
     */
    fun retryRequest(
        retriesLeft: Int,
        isRaw: Boolean,
        request: ApiRequest,
        onResponse: ((ApiError?, JsonConfig?) -> Unit)?,
    ) {
        HttpExecutor.execute(request, { error, session ->
            if (error != null) {
                onResponse?.invoke(error, null); return@execute
            }
            val s = session!!
            val status = s.statusCode
            val retry = if (status == 301) !isRaw && retriesLeft > 0
                        else status == 302 && retriesLeft > 0
            if (!retry) {
                onResponse?.invoke(error, s); return@execute
            }
            val newPath = s.resolveKey(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            if (newPath.isNullOrEmpty()) {
                AdLogger.logError(Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + s.statusCode))
                onResponse?.invoke(ApiError(-2, StringDecoder.decode(byteArrayOf(), byteArrayOf()), ErrorCodes.MISSING_SESSION), null)
                return@execute
            }
            val newReq = request.withPath(newPath)
            retryRequest(retriesLeft - 1, isRaw, newReq, onResponse)
        }, ::checkHttpStatus)
    }
}
