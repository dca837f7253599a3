/*
 * Adapts an OkHttp Response to BaseResponse, exposing the status code, header lookup and the body
 * bytes, which are read lazily on first use and then cached.
 */
package com.ads

import okhttp3.Response

class OkHttpResponse(private val response: Response) : BaseResponse() {
    @Volatile
    private var cachedBytes: ByteArray? = null

    override val source: BinaryData get() {
        // The body can only be read once, so it is cached on first access
        if (this.cachedBytes == null) {
            val body = this@OkHttpResponse.response.body
            // A missing body becomes an empty array, so the cache is non-null after the first
            // access.
            this.cachedBytes = body?.bytes() ?: ByteArray(0)
        }
        // Each access wraps the same cached array in a new SizedByteArray.
        return SizedByteArray(this.cachedBytes!!)
    }

    override val statusCode: Int
        get() {
            return this@OkHttpResponse.response.code
        }

    override fun getField(k: String): String? {
        return this@OkHttpResponse.response.header(k)
    }
}
