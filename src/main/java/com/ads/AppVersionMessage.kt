/*
 * Lazily supplies the log message Napier.e uses when getAppVersion fails.
 */
package com.ads

object AppVersionMessage:()->String {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf());
    }
}
