/*
 * Lazily builds the debug message that PlatformSdk.sendRequestWithCode passes to Napier.
 */
package com.ads

internal object PayLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
