/*
 * Callable returning a _configN result with the constructor label appended.
 */
package com.ads

class LabelA(private val label: String) : () -> String {
    override fun invoke(): String = _configN(byteArrayOf(), byteArrayOf()) + label
}
