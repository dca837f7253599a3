/*
 * Lazily builds the debug message that PlatformSdk.fetchTotal passes to Napier.
 */
package com.ads

internal object VerifyLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
