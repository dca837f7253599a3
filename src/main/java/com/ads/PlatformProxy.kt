/*
 * Forwards every AdPlatform call to the manager returned by the function; by default that is the
 * shared instance, built on first use. listOfNotNull drops any network whose config is null. The
 * listed order is the preference order GuardAdManager shows by. MtgInterstitialAdapter is always
 * included, with Int.MAX_VALUE as its expiry.
 */
package com.ads

/**
 * The full-video (interstitial) platform: the networks' interstitials, loaded and shown through one
 * GuardAdManager (instance). VideoPlatformAdapter is the same platform over its own manager.
 */
open class PlatformProxy(private val manager: () -> GuardAdManager = { instance }) : AdPlatform {
    override val unionId: String
        get() = manager().unionId
    override val providerName: String = "guard"

    override fun load(vad: AdHolder) = manager().load(vad)

    override fun show(vad: AdHolder) = manager().show(vad)

    // Always true, so a manager holding this platform always starts a load on it.
    override fun isInitialized(): Boolean = true

    companion object {
        val instance: GuardAdManager by lazy {
            GuardAdManager(
                "3",
                listOfNotNull(
                    MaxPlatform.interstitialConfig(),
                    IronSourceAds.createInterstitialConfig(),
                    AdsManager.interstitialRequest(),
                    GuardAdManager.LoadRequest(MtgInterstitialAdapter(), Int.MAX_VALUE),
                ),
            )
        }
    }
}
