/*
 * Lazily builds the debug message that PlatformSdk.fetchLoginStateWithFlag passes to Napier.
 */
package com.ads

internal object ShareLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
