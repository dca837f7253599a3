/*
 * Adapts an OkHttp Response to JsonConfig, using the HTTP status code as version and the response
 * headers for key lookups. The body is copied once into a temp file under the current activity's
 * filesDir when the object is built, and buildSource later reads from that file.
 */
package com.ads

import io.github.aakira.napier.Napier
import java.io.File
import java.io.FileOutputStream
import okhttp3.Response

class CachedResponse(private val response: Response) : JsonConfig() {

    override val version: Int
        get() = response.code

    /**
     * Path of the response body copied to disk when this object is created.
     * Null when there is no body or the copy failed.
     */
    private val cachedPath = kotlin.run {
        // Stays null when the response has no body or when creating or writing the file fails;
        // such a failure is only logged.
        var path: String? = null
        response
            .body
            ?.byteStream()
            ?.use { input ->
                runCatching {
                    val tempFile = File.createTempFile(
                        /* prefix = */ StringDecoder.decode(byteArrayOf(), byteArrayOf()),
                        /* suffix = */ "",
                        /* directory = */ ActivityProvider.getActivity().filesDir
                    )
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                        path = tempFile.absolutePath
                    }
                }.onFailure { AdLogger.logError(it) }
            }
        Napier.i { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + path }
        path
    }

    override fun buildSource(): SizedContent {
        // Without a cached file, an empty FileUploadContent is returned instead.
        return cachedPath?.let { BundleUtils.fromString(it) } ?: FileUploadContent(byteArrayOf())
    }

    override fun resolveKey(key: String): String? {
        return response.header(key)
    }
}
