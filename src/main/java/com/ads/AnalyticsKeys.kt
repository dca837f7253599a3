/*
 * Holds secondKey as a compile-time constant for the analytics code.
 */
package com.ads

/**
 * Analytics keys, kept encrypted (decrypt reads them); their encrypted text is not in this tree.
 */
object AnalyticsKeys {
    const val secondKey = ""
}
