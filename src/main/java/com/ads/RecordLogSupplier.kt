/*
 * Lazily builds the debug message that PlatformSdk.fetchStatus passes to Napier.
 */
package com.ads

internal object RecordLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
