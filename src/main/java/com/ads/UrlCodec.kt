/*
 * Thin wrappers over Android Uri percent-encoding and decoding.
 */
package com.ads

import android.net.Uri

internal object UrlCodec {

  fun urlDecode(value: String): String {
    return Uri.decode(value)
  }

  fun urlEncode(value: String): String {
    return Uri.encode(value)
  }

}
