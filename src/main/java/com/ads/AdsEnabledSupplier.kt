/*
 * Exposes AdConfig.enabled as a function, so AdsManager can read it lazily.
 */
package com.ads

internal object AdsEnabledSupplier : () -> Boolean {
    override fun invoke() = AdConfig.enabled
}
