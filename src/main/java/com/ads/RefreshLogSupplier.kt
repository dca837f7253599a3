/*
 * Lazily builds the debug message that PlatformSdk.fetchProfile passes to Napier.
 */
package com.ads

internal object RefreshLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
