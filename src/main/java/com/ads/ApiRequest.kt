/*
 * Describes one HTTP call. Its path, query, body and cache flag sit in atomic references, while
 * headers are a plain mutable map seeded with one locale entry. The with* setters change this
 * instance and return it for chaining. The exception is withPath, which returns a fresh copy
 * carrying every current value.
 */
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

    /**
     * Uses path alone, never baseUrl. The query is joined with '&' when the path already has a
     * '?', so path "/a?x=1" with query "y=2" gives "/a?x=1&y=2".
     */
    fun buildUrl(): String {
        val base = path.value
        return query.value?.let { queryString ->
            StringBuilder().append(base).append(if (base.contains('?')) '&' else '?').append(queryString).toString()
        } ?: base
    }

    fun withPath(newPath: String): ApiRequest {
        val copy = ApiRequest(baseUrl, newPath, retryCount, timeMillis)
        copy.cacheEnabled.value = cacheEnabled.value
        copy.query.value = query.value
        copy.body.value = body.value
        // This runs after the constructor has seeded the locale header, so the source's headers,
        // including any changed locale entry, win.
        copy.headers.putAll(headers)
        return copy
    }

    fun withQuery(newQuery: String): ApiRequest = apply { query.value = newQuery }

    fun withCacheEnabled(enabled: Boolean): ApiRequest = apply { cacheEnabled.value = enabled }

    fun withQueryParams(map: Map<String, Any?>): ApiRequest =
        withQuery(ApiClient.buildQuery(map))

    fun withBody(newBody: Any): ApiRequest = apply { body.value = newBody }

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
