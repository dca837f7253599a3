/*
 * Lazily supplies the log message Napier.e uses when Android ID lookup fails.
 */
package com.ads

object DeviceIdMessage: () -> String {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf());
    }
}
