/*
 * Lazily builds the debug message that PlatformSdk.fetchCount passes to Napier.
 */
package com.ads

internal object CountLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
