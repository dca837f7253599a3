/*
 * Lazily builds the debug message that PlatformSdk.fetchSearch passes to Napier.
 */
package com.ads

internal object TokenLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
