/*
 * Lazily builds the debug message that PlatformSdk.sendRequestWithSession passes to Napier.
 */
package com.ads

internal object ShowLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
