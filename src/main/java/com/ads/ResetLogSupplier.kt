/*
 * Lazily builds the debug message that PlatformSdk.setAccountType passes to Napier.
 */
package com.ads

internal object ResetLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
