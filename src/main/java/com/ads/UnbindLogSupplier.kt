/*
 * Lazily builds the debug message that PlatformSdk.sendToken passes to Napier.
 */
package com.ads

internal object UnbindLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
