/*
 * Lazily builds the debug message that PlatformSdk.customLoginToken2 passes to Napier.
 */
package com.ads

internal object SignLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
