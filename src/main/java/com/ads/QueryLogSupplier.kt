/*
 * Lazily builds the debug message that PlatformSdk.sendPhone passes to Napier.
 */
package com.ads

internal object QueryLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
