/*
 * Holds the request code, result code and optional Intent of a finished activity. Its toString
 * joins the three values after decoded labels.
 */
package com.ads

import android.content.Intent

data class ActivityResult(
    val requestCode: Int,
    val resultCode: Int,
    val data: Intent?
) {

    override fun toString(): String {
        return "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${this.requestCode}${
            StringDecoder.codec.decode(
                byteArrayOf(),
                byteArrayOf(10)
            )
        }${this.resultCode}${
            StringDecoder.codec.decode(
                byteArrayOf(),
                byteArrayOf()
            )
        }${this.data})"
    }
}
