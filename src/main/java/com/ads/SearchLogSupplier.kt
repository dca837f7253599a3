/*
 * Lazily builds the debug message that PlatformSdk.sendRequestWithDevice passes to Napier.
 */
package com.ads

internal object SearchLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
