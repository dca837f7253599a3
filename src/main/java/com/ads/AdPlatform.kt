/*
 * An ad provider implements this contract to load and show an AdHolder and to report whether it is
 * initialized; simulation and event hooks default to no-ops.
 */
package com.ads

interface AdPlatform {
    fun isSimulated(): Boolean = false
    val unionId: String
    val providerName: String
    fun show(vad: AdHolder)
    fun load(vad: AdHolder)
    fun onEvent(vad: AdHolder, ad: GuardVideoAdWebView) = Unit
    fun isInitialized(): Boolean
}
