/*
 * Builds one log line from an optional category, text and throwable, in that order.
 */
package com.ads

object MessageFormatter {

    fun formatMessage(category: String?, throwable: Throwable?, text: String?): String {
        val buffer = StringBuilder()
        category?.let { buffer.append("[$it]") }

        var hasText = false

        if (!text.isNullOrEmpty()) {
            buffer.append(text)
            hasText = true
        }

        throwable?.let {
            // Appended after the text, if any, as a decoded prefix plus the class name, "#" and
            // the message.
            buffer.append(StringCipher.decode(byteArrayOf(), byteArrayOf()) + it::class.simpleName + "#" + it.message)
            hasText = true
        }

        // Neither non-empty text nor a throwable was given, so a decoded fallback string is
        // appended.
        if (!hasText) {
            buffer.append(StringCipher.decode(byteArrayOf(), byteArrayOf()))
        }

        return buffer.toString()
    }
}
