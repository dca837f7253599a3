/*
 * Lazily builds the debug message that PlatformSdk.applyConfig passes to Napier.
 */
package com.ads

internal object HideLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
