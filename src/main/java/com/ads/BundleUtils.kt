/*
 * Small extension helpers that wrap text or bytes as FileUploadContent, format a Double through a
 * DecimalFormat pattern, and read any Bundle value as a String.
 */
package com.ads

import android.os.Bundle
import java.text.DecimalFormat
import kotlin.text.startsWith
import kotlin.text.repeat

fun String.toDataSpec(): UploadContent = encodeToByteArray().toDataSpec()

fun ByteArray.toDataSpec(): UploadContent = FileUploadContent(this)

/**
 * The pattern is a decoded prefix followed by one decoded piece repeated decimals times, so
 * decimals of 0 leaves only the prefix.
 */
fun Double.formatTo(decimals: Int): String =
    DecimalFormat(
        StringDecoder.decode(byteArrayOf(), byteArrayOf()) +
            StringDecoder.decode(byteArrayOf(58), byteArrayOf(10)).repeat(decimals)
    ).format(this)

/**
 * A missing key gives "". A String that starts with the decoded prefix loses its first seven
 * characters, and any other value goes through toString.
 */
fun Bundle.getStringParam(key: String): String {
    val value = get(key) ?: return ""
    return if (value is String && value.startsWith(StringDecoder.decode(byteArrayOf(), byteArrayOf()))) {
        value.substring(7)
    } else {
        value.toString()
    }
}
