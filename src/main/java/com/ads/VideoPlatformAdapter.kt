package com.ads

/**
 * The rewarded-video platform: the networks' rewarded ads, loaded and shown through one
 * GuardAdManager (adConfig).
 */
class VideoPlatformAdapter : AdPlatform {
    override val unionId: String
        get() = adConfig.unionId
    override val providerName: String = "guard"

    override fun load(vad: AdHolder) = adConfig.load(vad)

    override fun show(vad: AdHolder) = adConfig.show(vad)

    override fun isInitialized(): Boolean = true

    companion object {
        val adConfig: GuardAdManager by lazy {
            GuardAdManager(
                "6",
                listOfNotNull(
                    MaxPlatform.rewardedConfig(),
                    IronSourceAds.createRewardedConfig(),
                    AdsManager.rewardRequest(),
                    GuardAdManager.LoadRequest(MtgRewardVideoAdapter(), Int.MAX_VALUE),
                ),
            )
        }
    }
}
