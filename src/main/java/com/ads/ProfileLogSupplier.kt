/*
 * Lazily builds the debug message that PlatformSdk.sendRequestWithTicket passes to Napier.
 */
package com.ads

internal object ProfileLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
