/*
 * Lazily builds the debug message that PlatformSdk.fetchScan passes to Napier.
 */
package com.ads

internal object BindLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
