/*
 * Lazily builds the debug message that PlatformSdk.sendUnionLogin passes to Napier.
 */
package com.ads

internal object ExitLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
