/*
 * Lazily builds the debug message that PlatformSdk.showReview passes to Napier.
 */
package com.ads

internal object SyncLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
