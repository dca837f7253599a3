package com.ads

/**
 * The rewarded-video platform: the networks' rewarded ads, loaded and shown as PlatformProxy does, through one
 * GuardAdManager (adConfig).
 */
class VideoPlatformAdapter : PlatformProxy({ adConfig }) {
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
