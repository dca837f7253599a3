/*
 * Builds every handler and passes them all in a single register call, so their constructors run
 * here. The three video handlers receive their AdSession bases at this point.
 */
package com.ads

/**
 * Registers every SDK handler with the EventBus (Sdk's init block posts this to the main thread).
 * Until this runs, the bus buffers what is sent to it. One handler a line: a handler enters this
 * list when its file enters the build.
 */
internal fun mainSDKInit() {
    EventDispatcher2.registry.register(
        InitEventHandler(),
        LoginEventHandler(),
        DataManager(),
        LeaderboardManager(),
        SocialManager(),
        AppOpenAdHandler(AdSession.appOpenBase),
        VideoEventHandler(AdSession.fullVideoBase),
        RewardedVideoHandler(AdSession.rewardBase),
        AdBannerEventHandler(),
        ChargeManager(),
    )
}
