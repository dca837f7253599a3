/*
 * Lazily builds the debug message that PlatformSdk.startFlow passes to Napier.
 */
package com.ads

internal object SaveLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
