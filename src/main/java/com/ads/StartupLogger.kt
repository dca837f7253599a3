/*
 * Progress callback for PlatformSdk.showReview that ignores all three arguments and writes one
 * info log, tagged with PlatformSdk's simple name.
 */
package com.ads

import io.github.aakira.napier.Napier

internal object StartupLogger : Function3<Int, String, Any?, Unit> {
    override fun invoke(p1: Int, p2: String, p3: Any?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.i(tag = PlatformSdk::class.simpleName, message = StartupLogSupplier)
    }
}
