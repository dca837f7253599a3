/*
 * Adapts an OkHttp Response to JsonConfig, exposing the status code as the version, headers by
 * name, and the body bytes.
 */
package com.ads

import java.util.zip.GZIPInputStream
import okhttp3.Response

class HttpResponseWrapper(
    private val response: Response,
    private val gzipped: Boolean,
) : JsonConfig() {

    @Volatile
    private var cachedBody: ByteArray? = null

    override fun getVersion(): Int = response.code

    override fun resolveKey(key: String): String? = response.header(key)

    // Reads the body once and caches it, decompressing it when flagged as gzipped.
    override fun buildSource(): SizedContent {
        if (cachedBody == null) {
            val bytes = response.body?.bytes() ?: ByteArray(0)
            // An empty body skips decompression, since GZIPInputStream cannot read a header from
            // zero bytes.
            cachedBody = if (bytes.isNotEmpty() && gzipped) GZIPInputStream(bytes.inputStream()).use { it.readBytes() } else bytes
        }
        return FileUploadContent(cachedBody!!)
    }
}
