/*
 * Lazily builds the debug message that PlatformSdk.sendUnionBinding passes to Napier.
 */
package com.ads

internal object ModeLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
