/*
 * Lazily builds the debug message that PlatformSdk.loginWithMode passes to Napier.
 */
package com.ads

internal object LoginLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
