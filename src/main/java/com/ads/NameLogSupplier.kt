/*
 * Builds the info message for PlatformSdk.logClassName: the class's simple name followed by a
 * StringDecoder suffix.
 */
package com.ads

internal object NameLogSupplier : Function0<String> {
    override fun invoke(): String {
        return PlatformSdk::class.simpleName + StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
