/*
 * Lazily builds the debug message that PlatformSdk.fetchLabel passes to Napier.
 */
package com.ads

internal object ListLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
