/*
 * Helpers for MD5 and CRC32 hashing, Base64 conversion, text encoding through NativeBridge, and a
 * debuggable check, used across the package. Hash helpers return lowercase hex or an unsigned
 * 32-bit value in a Long. Base64 helpers map empty input to "" or null, and map decoding failures
 * to null. The packet variants cast BinaryData to SizedByteArray before use.
 */
package com.ads

import android.content.pm.ApplicationInfo
import android.util.Base64
import java.security.MessageDigest
import java.util.zip.CRC32

/**
 * 返回系统时间
 */
internal fun currentTimeMillis(): Long {
    return System.currentTimeMillis()
}

/**
 * Each byte is masked with 0xff, so a byte of -1 becomes "ff" rather than a sign-extended value,
 * and single-digit values are padded, so 0x0a gives "0a"; the result is always 32 characters. Any
 * failure is reported and yields "".
 */
internal fun md5(s: ByteArray): String {
    try{
        val messageDigest = MessageDigest.getInstance("MD5")
        messageDigest.update(s)
        val digest: ByteArray = messageDigest.digest() // 获得MD5字节数组
        val builder = StringBuffer()
        for (b in digest) {
            var temp = Integer.toHexString(b.toInt() and 0xff)
            if (temp.length < 2) {
                temp = "0$temp"
            }
            builder.append(temp)
        }
        return builder.toString()
    } catch (e: Throwable) {
        ErrorReporter.report(e)
        return ""
    }
}

internal fun crc32String(s: String): Long {
    val crc32 = CRC32()
    // Kotlin's toByteArray uses UTF-8, so the checksum covers the UTF-8 bytes and lies between 0
    // and 2^32-1.
    crc32.update(s.toByteArray())
    return crc32.value
}

internal fun decodeText(value: String): String {
    return NativeBridge.decode(value)
}

internal fun encodeText(value: String): String {
    // Needs a current activity; the !! throws NullPointerException when there is none.
    return NativeBridge.encode(ActivityHolder.currentActivity!!, value)
}

internal fun md5String(s: String): String {
    return md5(s.encodeToByteArray())
}

internal fun crc32(d: ByteArray, off: Int, size: Int): Long {
    val crc32 = CRC32()
    // Covers d[off, off+size); CRC32.update throws if that range falls outside the array.
    crc32.update(d, off, size)
    return crc32.value
}

/**
 * 判断是否为debug模式
 */
internal fun isDebuggable(): Boolean {
    // The result is cached in cachedDebuggable. With no current activity it returns false without
    // caching, so a later call tries again.
    if (cachedDebuggable == null) {
        val context = ActivityHolder.currentActivity
            ?: return false
        cachedDebuggable = try {
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Throwable) {
            false
        }
    }
    return cachedDebuggable!!
}

internal fun crc32Packet(d: BinaryData, off: Int, size: Int): Long {
    val crc32 = CRC32()
    // Any BinaryData that is not a SizedByteArray fails this cast with ClassCastException.
    crc32.update((d as SizedByteArray).data, off, size)
    return crc32.value
}

internal fun toBase64Packet(data: BinaryData): String {
    // An empty packet returns "" before the cast is attempted; NO_WRAP keeps the output on one
    // line.
    if (data.size == 0) return ""
    return Base64.encodeToString((data as SizedByteArray).data, Base64.NO_WRAP)
}

internal fun toBase64(data: ByteArray): String {
    if (data.isEmpty()) return ""
    return Base64.encodeToString(data, Base64.NO_WRAP)
}

internal fun fromBase64Packet(s: String): BinaryData? {
    // Empty input gives null rather than an empty array, the same as malformed input caught below.
    if (s.isEmpty()) return null
    return try {
        SizedByteArray(Base64.decode(s.toByteArray(), Base64.NO_WRAP))
    } catch (ignore: Throwable) {
        null
    }
}

internal fun fromBase64(s: String): ByteArray? {
    if (s.isEmpty()) return null
    return try {
        Base64.decode(s.toByteArray(), Base64.NO_WRAP)
    } catch (ignore: Throwable) {
        null
    }
}

internal fun exitApp() {
    // Ends the whole process with status 1; nothing after this call runs.
    System.exit(1)
}
