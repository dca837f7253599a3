package com.ads

class VideoEventHandler(eventBase: Int) : VideoHandler(PlatformProxy(), "3", eventBase), AdRegistry {

    override fun getAdManager(): GuardAdManager = PlatformProxy.getInstance()

    /**
     * Preload and show are accepted only in the Init state, while the platform callbacks have no
     * state guard. Every event code comes from eventBase through eventCode.
     */
    override fun getAdapters(): List<EventHandler<*, *>> = listOf(
        ApiEventHandler(eventCode(AdType.VideoPreload), ::callPreload).requireStates(ApiCode.Init.ordinal),
        PlatformEventHandler(eventCode(AdType.VideoPlatformLoadError), ::onPlatformLoadError),
        PlatformEventHandler(eventCode(AdType.VideoPlatformLoad), ::onPlatformLoad),
        ApiEventHandler(eventCode(AdType.VideoShow), ::callShow).requireStates(ApiCode.Init.ordinal),
        PlatformEventHandler(eventCode(AdType.VideoPlatformShowError), ::onPlatformShowError),
        PlatformEventHandler(eventCode(AdType.VideoPlatformShow), ::onPlatformShow),
        PlatformEventHandler(eventCode(AdType.VideoPlatformClose), ::onPlatformClose),
    )

    override fun getTypedListeners(): List<EventDispatcher3<*>> = listOf()
}
