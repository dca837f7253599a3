package com.ads

import okhttp3.Response

class HttpResponseWrapper(
    private val response: Response,
    private val gzipped: Boolean,
) : JsonConfig() {

    @Volatile
    private var cachedBody: ByteArray? = null

    override fun getVersion(): Int = response.code

    override fun resolveKey(s: String): String? = response.header(s)

    // Reads the body once and caches it, decoding it when flagged.
    override fun buildSource(): SizedContent {
        if (cachedBody == null) {
            val bytes = response.body?.bytes() ?: ByteArray(0)
            cachedBody = if (bytes.isNotEmpty() && gzipped) bytes.encodeBytes() else bytes
        }
        return FileUploadContent(cachedBody!!)
    }
}
