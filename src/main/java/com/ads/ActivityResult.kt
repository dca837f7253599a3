package com.ads

import android.content.Intent

data class ActivityResult(
    private val requestCode: Int,
    private val resultCode: Int,
    private val data: Intent?
) {

    val dataIntent: Intent?
        get() = this.data
    val requestCodeValue: Int
        get() = this.requestCode
    val resultCodeValue: Int
        get() = this.resultCode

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
