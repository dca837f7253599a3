/*
 * Produces a log message when invoked: a decoded prefix plus the stored name.
 */
package com.ads

internal class LoadFailureMessage(private val name: String) : () -> String {
    override fun invoke(): String = StringDecoder.a(byteArrayOf(), byteArrayOf()) + name
}
