/*
 * Supplies a log message as a function, decoded only when invoked.
 */
package com.ads

object DisplayFailedLogMessage : () -> String {
    override fun invoke(): String {
        return EncodedStrings.decode(byteArrayOf(), byteArrayOf())
    }
}
