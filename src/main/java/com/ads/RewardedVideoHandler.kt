/*
 * Wires rewarded-video events to handlers: preload and show requests require the Init state, while
 * platform callbacks for load, show, reward and close arrive as paired events. A reward callback
 * only marks the session, and the close callback reads that mark to decide the show result.
 */
package com.ads

class RewardedVideoHandler(
    eventBase: Int
) : AdOptions(VideoPlatformAdapter(), "6", eventBase), AdRegistry {

    override fun getAdapters(): List<EventStep<*, *>> = listOf(
        CallbackHandler(eventCodeOf(VideoEventType.VideoPreload), this::callPreload)
            .requireStates(SdkEvent.Init.ordinal),
        PairEventHandler(eventCodeOf(VideoEventType.VideoPlatformLoadError), this::onPlatformLoadError),
        PairEventHandler(eventCodeOf(VideoEventType.VideoPlatformLoad), this::onPlatformLoad),
        CallbackHandler(eventCodeOf(VideoEventType.VideoShow), this::callShow)
            .requireStates(SdkEvent.Init.ordinal),
        PairEventHandler(eventCodeOf(VideoEventType.VideoPlatformShowError), this::onPlatformShowError),
        PairEventHandler(eventCodeOf(VideoEventType.VideoPlatformShow), this::onPlatformShow),
        PairEventHandler(eventCodeOf(VideoEventType.VideoPlatformReward), this::onPlatformReward),
        PairEventHandler(eventCodeOf(VideoEventType.VideoPlatformClose), this::onPlatformClose)
    )

    override fun getTypedListeners(): List<EventObserver<*>> = emptyList()

    override fun getAdCallback(): GuardAdManager = VideoPlatformAdapter.adConfig

    override fun onPlatformClose(event: Int, ad: TimedVideoSession, context: EventHandlerContext) {
        var success = true
        logger.d { "onPlatformClose-${adapter.getPlatformName()}" }
        val adData = ad.eventData
        val runion = adData?.unionId ?: ""
        val rcode = adData?.platform ?: ""
        
        // The play report is sent for every close, including ones whose placement key is no longer
        // tracked.
        AdEventReporter.report(
            "play",
            ad.getAdInfo(),
            mutableMapOf(
                "pname" to ad.platform.getUserName(),
                "runion" to runion,
                "rcode" to rcode,
                "spent" to ad.getElapsedTime()
            )
        )
        
        // Only a session still present in showingMap produces a show result, so a close whose key
        // was already removed dispatches none; a rewarded session gives 1 with Success, an
        // unrewarded one 0 with AdRewardFail.
        if (showingMap.remove(ad.placementKey) != null) {
            if (!ad.isRewarded) {
                success = false
            }
            EventDispatcher2.dispatchResult(
                showEvent, 
                if (success) 1 else 0,
                if (success) ResultText.Success.ordinal else ResultText.AdRewardFail.ordinal, 
                ""
            )
            if (success) {
                CounterHub.INSTANCE.reportRewarded()
            }
        }
        // Runs for every close, whether or not a show result was dispatched.
        context.eventQueue.requireStates(event)
    }

    private fun onPlatformReward(event: Int, ad: TimedVideoSession, context: EventHandlerContext) {
        ad.markRewarded()
    }
}
