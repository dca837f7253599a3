/*
 * Same shape as LabelA: invoking yields a _configN result plus the label.
 */
package com.ads

class LabelB(private val label: String) : () -> String {
    override fun invoke(): String = _configN(byteArrayOf(), byteArrayOf()) + label
}
