/*
 * Lazily supplies the log message Napier.e uses when getScreenSize fails.
 */
package com.ads

 object ScreenSizeMessage: ()->String {
    override fun invoke(): String {
        return StringDecoder.decode(byteArrayOf(), byteArrayOf());
    }
}
