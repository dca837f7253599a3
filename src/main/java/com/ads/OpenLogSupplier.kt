/*
 * Lazily builds the debug message that PlatformSdk.bindAccountFlagged passes to Napier.
 */
package com.ads

internal object OpenLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
