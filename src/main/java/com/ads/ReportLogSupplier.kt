/*
 * Lazily builds the debug message that PlatformSdk.fetchAccountInfo passes to Napier.
 */
package com.ads

internal object ReportLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
