/*
 * Lazily builds the debug message that PlatformSdk.submitRequest passes to Napier.
 */
package com.ads

internal object SubmitLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
