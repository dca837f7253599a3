/*
 * Lazily builds the info message that StartupLogger writes when called.
 */
package com.ads

internal object StartupLogSupplier : Function0<String> {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }
}
