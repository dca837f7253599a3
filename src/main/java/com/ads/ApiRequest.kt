package com.ads

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class ApiRequest(
    val baseUrl: String,
    initialPath: String,
    val retryCount: Int = 1,
    val timeMillis: Long = Clock.currentTimeMillis(),
) {
    val path: AtomicRef<String> = atomic(initialPath)
    val query: AtomicRef<String?> = atomic(null)
    val body: AtomicRef<Any?> = atomic(null)
    val headers: MutableMap<String, String> = mutableMapOf(StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf()) to LocaleInfo.getLocaleTag())
    val cacheEnabled: AtomicBoolean = atomic(false)

    fun buildUrl(): String {
        val p = path.value
        return query.value?.let { q ->
            StringBuilder().append(p).append(if (p.contains('?')) '&' else '?').append(q).toString()
        } ?: p
    }

    fun withPath(s: String): ApiRequest {
        val nw = ApiRequest(baseUrl, s, retryCount, timeMillis)
        nw.cacheEnabled.value = cacheEnabled.value
        nw.query.value = query.value
        nw.body.value = body.value
        nw.headers.putAll(headers)
        return nw
    }

    fun withQuery(s: String): ApiRequest = apply { query.value = s }

    fun withCacheEnabled(z: Boolean): ApiRequest = apply { cacheEnabled.value = z }

    fun withQueryParams(map: Map<String, Any?>): ApiRequest =
        withQuery(ApiClient.buildQuery(map))

    fun withBody(o: Any): ApiRequest = apply { body.value = o }

    // A pair with a null value removes that header.
    fun withHeaders(vararg pairs: Pair<String, String?>): ApiRequest = apply {
        for (pair in pairs) {
            val value = pair.second
            if (value != null) {
                headers[pair.first] = value
            } else {
                headers.remove(pair.first)
            }
        }
    }
}
