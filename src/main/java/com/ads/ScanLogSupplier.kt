/*
 * Lazily builds the debug message that PlatformSdk.fetchVersion passes to Napier.
 */
package com.ads

internal object ScanLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
