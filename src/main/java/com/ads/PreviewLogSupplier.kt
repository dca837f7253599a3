/*
 * Lazily builds the debug message that PlatformSdk.showPrivacy passes to Napier.
 */
package com.ads

internal object PreviewLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
