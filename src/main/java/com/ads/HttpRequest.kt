/*
 * Holds one HTTP request's method, URL, optional query, body and headers. The setters return the
 * same instance so calls can be chained, and buildUrl joins the URL and query when it is called.
 */
package com.ads

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class HttpRequest(
    val method: String,
    url: String,
    val tries: Int = 1,
    val timeout: Duration = 5.seconds
) {
    val urlRef: AtomicRef<String> = atomic(url)
    val queryRef: AtomicRef<String?> = atomic<String?>(null)
    val bodyRef: AtomicRef<Any?> = atomic<Any?>(null)

    // Mutable per-request headers
    val headers: MutableMap<String, String> = mutableMapOf("Accept-Language" to PlatformLocale.LOCALE_TAG)

    fun buildUrl(): String {
        val base = urlRef.value
        val query = queryRef.value ?: return base
        // Uses '&' if the URL already has a query: base /p?a=1 with query b=2 gives /p?a=1&b=2,
        // while base /p gives /p?b=2.
        val sep = if (base.contains('?')) '&' else '?'
        return StringAppender.newBuilder(base)
            .append(sep)
            .append(query)
            .toString()
    }

    fun setQuery(q: String) = apply { queryRef.value = q }

    fun setQueryParams(params: Map<String, Any?>) = setQuery(RequestSender.toQueryString(params))

    fun setBody(body: Any) = apply { this.bodyRef.value = body }

    fun addHeaders(vararg kvs: Pair<String, String?>) = apply {
        kvs.forEach {
            // A null value removes that header instead of storing it.
            if (it.second != null) headers[it.first] = it.second!! else headers.remove(
                it.first
            )
        }
    }
}
