/*
 * Builds on AdOptions for AdMob app-open ads, with a three-value state. A show before SDK
 * initialization takes the normal load-and-show path in state 1; after initialization it answers
 * Success at once. An AdOpenAppStop event during a state-1 show fails that show with AdAppOpenStop
 * and moves to state 2. When the ad then loads, canLoad reports open_stop and keeps it from
 * showing.
 */
package com.ads

// 开屏广告
class AppOpenAdHandler(
    eventBase: Int
) : AdOptions(AdMobPlatform(), "1", eventBase), AdRegistry {

    /**
     * getAdCallback returns it, so while it is null getAdManager is null and the union id is the
     * platform's.
     */
    private var eventContext: GuardVideoAdWebView? = null

    /**
     * 0 is idle, 1 means the show was passed to super.callShow, 2 means it was stopped by
     * AdOpenAppStop.
     */
    private var state = 0

    override fun canLoad(ad: TimedVideoSession): Boolean {
        // After a stop, every call reports open_stop and returns true; state stays 2 until
        // callShow sets 1.
        return if (state == 2) {
            // The data map is empty, so the report carries only the ad type.
            AdEventReporter.report("open_stop", ad.platform, LinkedHashMap())
            true
        } else {
            // Any load outside a stop resets the state, so a stop event arriving afterwards finds
            // no show to stop.
            state = 0
            false
        }
    }

    // 显示前回调
    override fun callShow(
        event: Int,
        options: ShowOptions,
        context: EventHandlerContext,
    ) {
        // Once the SDK is initialized the splash is not shown; Success is dispatched straight away
        // for the show event.
        if (SdkState.initialized.value) {
            logger.info {
                "callShow-${platform.unionId}" + ",screen"
            }
            EventDispatcher2.dispatch(
                event,
                1,
                ResultText.Success.ordinal,
                "",
            )
        } else {
            // Set before the load starts, so a stop during loading sees state 1.
            state = 1
            super.callShow(event, options, context)
        }
    }

    // App 打开时停止正在进行的开屏展示
    fun onAppOpenStop(
        @Suppress("UNUSED_PARAMETER") event: Int,
        @Suppress("UNUSED_PARAMETER") data: Any?,
        @Suppress("UNUSED_PARAMETER") context: EventHandlerContext,
    ) {
        // Only a show in progress (state 1) is stopped; it ends with result 0 and code
        // AdAppOpenStop.
        if (state == 1) {
            EventDispatcher2.dispatch(
                showEvent,
                0,
                ResultText.AdAppOpenStop.ordinal,
                "",
            )
            state = 2
        }
    }

    // 获取事件的处理器列表
    override fun getAdapters() = listOf<EventStep<*, *>>(
        CallbackHandler(
            eventId(VideoEventType.VideoPreload),
            ::callPreload,
        ).requireStates(SdkEvent.Init.ordinal),

        PairEventHandler(
            eventId(VideoEventType.VideoPlatformLoadError),
            ::onPlatformLoadError,
        ),
        PairEventHandler(
            eventId(VideoEventType.VideoPlatformLoad),
            ::onPlatformLoad,
        ),

        CallbackHandler(
            eventId(VideoEventType.VideoShow),
            ::callShow,
        ).requireStates(SdkEvent.Init.ordinal),

        PairEventHandler(
            eventId(VideoEventType.VideoPlatformShowError),
            ::onPlatformShowError,
        ),
        PairEventHandler(
            eventId(VideoEventType.VideoPlatformShow),
            ::onPlatformShow,
        ),

        PairEventHandler(
            eventId(VideoEventType.VideoPlatformClose),
            ::onPlatformClose,
        ),

        PairEventHandler(
            SdkEvent.AdOpenAppStop.ordinal,
            ::onAppOpenStop,
        ),
    )

    override fun getTypedListeners() = emptyList<EventObserver<*>>()

    override fun getAdCallback() = eventContext
}
