/*
 * Lazily builds the debug message that PlatformSdk.sendUnionRequest passes to Napier.
 */
package com.ads

internal object ConfigLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
