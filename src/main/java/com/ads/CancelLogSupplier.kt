/*
 * Lazily builds the debug message that PlatformSdk.loginWithFallback passes to Napier.
 */
package com.ads

internal object CancelLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
