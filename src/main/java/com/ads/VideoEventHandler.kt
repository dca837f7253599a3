/*
 * Supplies the video ad event steps to the AdOptions and AdRegistry machinery, each bound to an
 * event code computed from eventBase and to one of its handler methods.
 */
package com.ads

class VideoEventHandler(eventBase: Int) : AdOptions(PlatformProxy(), "3", eventBase), AdRegistry {

    override fun getAdManager(): GuardAdManager = PlatformProxy.instance

    /**
     * The preload and show requests are gated by requireStates on SdkEvent.Init, while the
     * platform load, show and close results and their errors pass through PairEventHandlers
     * without that gate.
     */
    override fun getAdapters(): List<EventStep<*, *>> = listOf(
        CallbackHandler(eventCode(VideoEventType.VideoPreload), ::callPreload).requireStates(SdkEvent.Init.ordinal),
        PairEventHandler(eventCode(VideoEventType.VideoPlatformLoadError), ::onPlatformLoadError),
        PairEventHandler(eventCode(VideoEventType.VideoPlatformLoad), ::onPlatformLoad),
        CallbackHandler(eventCode(VideoEventType.VideoShow), ::callShow).requireStates(SdkEvent.Init.ordinal),
        PairEventHandler(eventCode(VideoEventType.VideoPlatformShowError), ::onPlatformShowError),
        PairEventHandler(eventCode(VideoEventType.VideoPlatformShow), ::onPlatformShow),
        PairEventHandler(eventCode(VideoEventType.VideoPlatformClose), ::onPlatformClose),
    )

    override fun getTypedListeners(): List<EventObserver<*>> = listOf()
}
