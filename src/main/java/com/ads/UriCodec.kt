/*
 * Thin wrappers over Android Uri percent-decoding and percent-encoding of strings.
 */
package com.ads

import android.net.Uri

fun decodeUrl(rawUrl: String): String? {
    return Uri.decode(rawUrl)
}

fun encodeUrl(rawUrl: String): String {
    return Uri.encode(rawUrl)
}
