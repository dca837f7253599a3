/*
 * Top-level helpers for checksums, hex digests, Base64 conversion, encryption and two app facts
 * that are computed once and cached. The debuggable flag and the package-plus-signature string are
 * each worked out from the current activity and stored in GlobalFlags, so later reads skip the
 * package manager. The encryption, decryption and digest wrappers catch any Throwable, log it
 * through AdLogger, and return null or an empty string instead of throwing.
 */
package com.ads

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Base64
import io.github.aakira.napier.Napier
import java.security.MessageDigest
import java.util.zip.CRC32

fun currentTimeMillis() = System.currentTimeMillis()
/**
 * Checksums the UTF-8 bytes of the string, since Kotlin's toByteArray defaults to UTF-8.
 */
fun crc32(value: String): Long {
    val crc = CRC32()
    crc.update(value.toByteArray())
    return crc.value
}

/**
 * Returns null rather than throwing when AppState cannot decrypt the value.
 */
fun decrypt(value: String): String? {
    return try {
        AppState.decrypt(value)
    } catch (error: Throwable) {
        AdLogger.logError(error)
        null
    }
}

/**
 * Passes the current activity to AppState even if it is null; any failure is logged and yields
 * null.
 */
fun encrypt(value: String): String? {
    return try {
        AppState.encrypt(ActivityProvider.activity, value)
    } catch (error: Throwable) {
        AdLogger.logError(error)
        null
    }
}

fun hashString(value: String): String {
    return digestHex(value.encodeToByteArray())
}

fun crc32Range(bytes: ByteArray, offset: Int, length: Int): Long {
    val crc = CRC32()
    crc.update(bytes, offset, length)
    return crc.value
}

fun digestHex(bytes: ByteArray): String {
    return try {
        // The algorithm name comes from StringDecoder; if MessageDigest rejects it, the catch
        // below returns an empty string.
        val digest = MessageDigest.getInstance(StringDecoder.a(byteArrayOf(), byteArrayOf(10)))
        val digestBytes = digest.digest(bytes)
        val buffer = StringBuffer()
        for (b in digestBytes) {
            // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes "ff" rather than
            // "ffffffff"; a value below 16 such as 0x0a gives "a", so a leading zero is added to
            // keep two hex digits per byte.
            val str = Integer.toHexString(b.toInt() and 0xFF)
            if (str.length < 2) {
                buffer.append('0')
            }
            buffer.append(str)
        }
        buffer.toString()
    } catch (error: Throwable) {
        AdLogger.logError(error)
        ""
    }
}

val isDebuggable: Boolean
    get() {
        // A null config means the flag is not computed yet; with no activity the getter returns
        // false without caching, so a later call can still compute it.
        if (GlobalFlags.getConfig() == null) {
            val activity = ActivityProvider.activity
            if (activity == null) {
                return false
            }
            runCatching {
                GlobalFlags.setConfig((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            }.onFailure {
                // Reading the flags failed, so false is cached and the check is not tried again.
                GlobalFlags.setConfig(false)
            }
        }
        return GlobalFlags.getConfig() == true
    }

fun crc32Buffer(buffer: SizedContent, offset: Int, length: Int): Long {
    val crc = CRC32()
    // The cast throws ClassCastException for any SizedContent that is not a FileUploadContent.
    crc.update((buffer as FileUploadContent).bytes, offset, length)
    return crc.value
}

val signatureHash: String
    get() {
        // An empty id means the value is not computed yet; it is cached as the package name, a
        // caret, and the hex digest of the first signing certificate.
        if (GlobalFlags.getId() == "") {
            val activity = ActivityProvider.activity ?: return ""
            val pkgName = activity.packageName ?: return ""
            runCatching {
                val packageInfo = activity.packageManager.getPackageInfo(
                    pkgName,
                    PackageManager.GET_SIGNATURES
                )
                val signatures = packageInfo.signatures
                val digest = digestHex(signatures[0].toByteArray())
                GlobalFlags.setId(
                    pkgName + "^" + digest
                )
            }.onFailure { throwable ->
                Napier.e(throwable) { StringDecoder.a(byteArrayOf(), byteArrayOf()) }
            }
        }
        // If the block above failed, the cached id is left unchanged, so the next read tries the
        // computation again.
        return GlobalFlags.getId()!!
    }

fun encodeBufferBase64(buffer: SizedContent): String {
    // Empty content yields an empty string; otherwise the whole backing byte array is encoded
    // without line breaks.
    if (buffer.getSize() == 0) return ""
    val slice = (buffer as FileUploadContent).bytes
    return Base64.encodeToString(slice, Base64.NO_WRAP)
}

fun encodeBase64(bytes: ByteArray): String {
    if (bytes.size == 0) return ""
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
}

fun decodeBase64(value: String): ByteArray? {
    // An empty string gives null, and malformed Base64 also gives null because runCatching absorbs
    // the decoder's exception.
    if (value.isEmpty()) {
        return null
    }
    return runCatching {
        Base64.decode(value.toByteArray(), Base64.NO_WRAP)
    }.getOrNull()
}

fun decodeBase64Buffer(str: String): SizedContent? {
    if (str.isEmpty()) {
        return null
    }
    return runCatching {
        FileUploadContent(Base64.decode(str.toByteArray(), Base64.NO_WRAP))
    }.getOrNull()
}

fun exitApp() {
    // Terminates the process with status 1; code after this call does not run.
    System.exit(1)
}
