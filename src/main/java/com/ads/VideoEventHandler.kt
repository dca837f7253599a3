package com.ads

class VideoEventHandler(eventBase: Int) : AdOptions(PlatformProxy(), "3", eventBase), AdRegistry {

    override fun getAdManager(): GuardAdManager = PlatformProxy.instance

    /**
     * Preload and show are accepted only in the Init state, while the platform callbacks have no
     * state guard. Every event code comes from eventBase through eventCode.
     */
    override fun getAdapters(): List<EventStep<*, *>> = listOf(
        CallbackHandler(eventCode(AdType.VideoPreload), ::callPreload).requireStates(ApiCode.Init.ordinal),
        PairEventHandler(eventCode(AdType.VideoPlatformLoadError), ::onPlatformLoadError),
        PairEventHandler(eventCode(AdType.VideoPlatformLoad), ::onPlatformLoad),
        CallbackHandler(eventCode(AdType.VideoShow), ::callShow).requireStates(ApiCode.Init.ordinal),
        PairEventHandler(eventCode(AdType.VideoPlatformShowError), ::onPlatformShowError),
        PairEventHandler(eventCode(AdType.VideoPlatformShow), ::onPlatformShow),
        PairEventHandler(eventCode(AdType.VideoPlatformClose), ::onPlatformClose),
    )

    override fun getTypedListeners(): List<EventObserver<*>> = listOf()
}
