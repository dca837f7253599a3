/*
 * Collects form fields into an OkHttp form body. Its companion builds raw request bodies from
 * bytes, a file path or text, each without a media type. Every result is returned typed as Any.
 */
package com.ads

import java.io.File
import okhttp3.FormBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class FormPayload {
    private val builder: FormBody.Builder = FormBody.Builder()

    constructor()

    constructor(map: Map<String, Any?>) : this() {
        for ((key, value) in map) {
            addValue(key, value)
        }
    }

    fun addField(name: String, value: String) {
        builder.add(name, value)
    }

    // Null values are skipped.
    fun addValue(name: String, value: Any?) {
        value?.let {
            builder.add(name, it.toString())
        }
    }

    fun build(): Any {
        return builder.build()
    }

    companion object {
        fun empty(): Any {
            return Defaults.instance
        }

        fun fromBytes(bytes: ByteArray): Any {
            return bytes.toRequestBody(null, 0, bytes.size)
        }

        fun fromFilePath(filePath: String): Any {
            return File(filePath).asRequestBody()
        }

        fun fromText(text: String): Any {
            return text.toRequestBody()
        }

        fun fromSizedBody(content: SizedContent): Any {
            // Throws if content is not a FileUploadContent. getSize() sets how many bytes are read
            // from offset 0, so it must not exceed the length of bytes.
            val fileUploadContent = content as FileUploadContent
            return fileUploadContent.bytes.toRequestBody(null, 0, content.getSize())
        }
    }
}
