package com.ads

/**
 * The full-video (interstitial) platform: the networks' interstitials, loaded and shown through one
 * GuardAdManager (instance).
 */
class PlatformProxy : AdPlatform {
    override val unionId: String
        get() = instance.unionId
    override val providerName: String = "guard"

    override fun load(vad: AdHolder) = instance.load(vad)

    override fun show(vad: AdHolder) = instance.show(vad)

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
