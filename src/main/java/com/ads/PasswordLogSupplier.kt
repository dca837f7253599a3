/*
 * Lazily builds the debug message that PlatformSdk.customLogin2 passes to Napier.
 */
package com.ads

internal object PasswordLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
