/*
 * Lazily builds the debug message that PlatformSdk.sendRequestWithRegion passes to Napier.
 */
package com.ads

internal object CloseLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
