/*
 * Lazily builds the debug message that PlatformSdk.setStatus passes to Napier.
 */
package com.ads

internal object AccountLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
