/*
 * Builds OkHttp request bodies, all returned typed as Any. A form body is assembled from key/value
 * pairs. Raw bodies are made from text, bytes, a sized buffer or a file.
 */
package com.ads

import okhttp3.FormBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

class RequestWrapper {

    private val builder = FormBody.Builder()

    constructor()

    constructor(data: Map<String, Any?>) : this() {
        data.forEach { (k, v) ->
            addAny(k, v)
        }
    }

    fun addField(k: String, v: String) {
        builder.add(k, v)
    }

    fun addAny(k: String, o: Any?) {
        if (o != null) {
            // Null values are left out of the form instead of being sent as the text "null".
            builder.add(k, o.toString())
        }
    }

    fun build(): Any {
        return builder.build()
    }

    companion object RequestBodies {
        fun empty(): Any {
            return ByteArray(0).toRequestBody()
        }

        fun fromText(data: String): Any {
            return data.toRequestBody()
        }

        fun fromBytes(data: ByteArray): Any {
            return data.toRequestBody()
        }

        fun fromStream(data: BinaryData): Any {
            val stream = data as SizedByteArray
            // Only the first data.size bytes of the buffer are sent.
            return stream.data.toRequestBody(null, 0, data.size)
        }

        fun fromFile(filePath: String): Any {
            return File(filePath).asRequestBody()
        }
    }
}
