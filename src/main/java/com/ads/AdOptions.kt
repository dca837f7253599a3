/*
 * One handler keeps four pieces of state: adapter (the newest session), showingMap (shows awaiting
 * a close), preloading (a preload awaiting its answer) and panel. A platform load either serves a
 * waiting show, hiding the panel and showing the ad, or answers the pending preload. A load error
 * fails the same one instead. Each show is answered once, by whichever of close or show error
 * first removes it from showingMap.
 */
package com.ads

/**
 * The base of the video-ad handlers (app open, full video, rewarded): each handles the calls and
 * platform events at eventBase + VideoEventType.ordinal for its platform and ad type (id).
 * A preload loads an ad into a session (TimedVideoSession) that waits for a show; a show uses it,
 * or loads one first (under the loading panel unless skipLoading), and answers when the ad closes.
 * PreloadOptions and ShowOptions are the options of those two calls.
 */
abstract class AdOptions(val platform: AdPlatform, val id: String, val eventBase: Int) : AdRegistry {
    data class PreloadOptions(val force: Boolean)

    data class ShowOptions(val pname: String, val skipLoading: Boolean = false)

    protected val logger = Logger(this::class)

    val showEvent: Int
        get() = eventId(VideoEventType.VideoShow)

    // The session of the last preload or show: its ad is loading, loaded or shown.
    lateinit var adapter: TimedVideoSession
        /**
         * Only newSession assigns it, so every load replaces the previous session here.
         */
        private set

    // Sessions whose ad is being shown, by placement key; a close answers the show once.
    val showingMap = mutableMapOf<String, TimedVideoSession>()
    /**
     * Set by callPreload and cleared by the first load result of a non-showing session, so a
     * preload is answered once.
     */
    private var preloading = false
    /**
     * Records whether this handler turned on LogoutGuard's loading state, so hidePanel turns it
     * off only once.
     */
    private var panel = false

    /**
     * Example: a handler built at AdSession.rewardBase answers VideoPreload at 6000 plus that
     * ordinal, the same id AdSession.rewardAd requests.
     */
    fun eventId(type: VideoEventType): Int = eventBase + type.ordinal

    fun eventCode(type: VideoEventType): Int = eventId(type)

    fun eventCodeOf(type: VideoEventType): Int = eventId(type)

    // What the handler hands its platform: a GuardVideoAdWebView, or the GuardAdManager behind it.
    open fun getAdCallback(): Any? = null

    open fun getAdManager(): GuardAdManager? = getAdCallback() as? GuardAdManager

    private val unionId: String
        get() = getAdManager()?.unionId ?: platform.unionId

    // True when a loaded ad must not be shown; the show then ends elsewhere.
    open fun canLoad(ad: TimedVideoSession): Boolean = false

    private fun newSession(showing: Boolean): TimedVideoSession =
        TimedVideoSession(AdUnitInfo(platform.providerName, id, platform.unionId), eventBase, showing).also { adapter = it }

    /**
     * The isInitialized check gives null before any session exists. A session is reusable only
     * while it is unclaimed (no state), cached and valid.
     */
    private fun loaded(): TimedVideoSession? = if (!::adapter.isInitialized) null else adapter.takeIf {
        it.stateRef.value == null && it.cachedAd != null && it.valid(true)
    }

    open fun callPreload(event: Int, options: PreloadOptions, context: EventHandlerContext) {
        // An unforced preload with a ready ad answers Success at once without loading. force
        // always loads a new session.
        if (!options.force && loaded() != null) {
            EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal, unionId)
            return
        }
        preloading = true
        platform.load(newSession(false))
    }

    open fun callShow(event: Int, options: ShowOptions, context: EventHandlerContext) {
        val ad = loaded()
        if (ad != null) {
            show(ad, options.pname)
            return
        }
        if (!options.skipLoading && !panel) {
            panel = true
            LogoutGuard.trackLoading(true)
        }
        val session = newSession(true)
        // Claimed before loading, so waitsForShow recognises this session when its load comes
        // back.
        session.stateRef.value = session.SessionState(options.pname)
        platform.load(session)
    }

    private fun show(ad: TimedVideoSession, pname: String) {
        // A preloaded ad is unclaimed and takes the placement name here; one loaded for a show
        // keeps its own.
        if (ad.stateRef.value == null) ad.stateRef.value = ad.SessionState(pname)
        // Registered before platform.show so a close or show error can find it.
        showingMap[ad.placementKey] = ad
        platform.show(ad)
    }

    private fun hidePanel() {
        if (panel) {
            panel = false
            LogoutGuard.trackLoading(false)
        }
    }

    // A show that waits for this session's load.
    private fun waitsForShow(ad: TimedVideoSession) =
        ad.isShowing() && ad.stateRef.value != null && !showingMap.containsKey(ad.placementKey)

    open fun onPlatformLoad(event: Int, data: Pair<AdHolder, Any?>, context: EventHandlerContext) {
        val ad = data.first as TimedVideoSession
        // A null payload still counts as cached, so loaded() can pick the session.
        ad.cacheAd(data.second ?: true)
        if (waitsForShow(ad)) {
            hidePanel()
            // When canLoad vetoes, the session stays claimed, so loaded() will not hand it to a
            // later show.
            if (!canLoad(ad)) show(ad, "")
        } else if (!ad.isShowing() && preloading) {
            preloading = false
            EventDispatcher2.dispatch(eventId(VideoEventType.VideoPreload), 1, ResultText.Success.ordinal, unionId)
        }
    }

    open fun onPlatformLoadError(event: Int, data: Pair<AdHolder, Any?>, context: EventHandlerContext) {
        val ad = data.first as TimedVideoSession
        logger.w { "load error-${platform.providerName},${data.second}" }
        if (waitsForShow(ad)) {
            hidePanel()
            // The claim is dropped and the show fails with empty text.
            ad.stateRef.value = null
            EventDispatcher2.dispatch(showEvent, 0, ResultText.Fail.ordinal, "")
        } else if (!ad.isShowing() && preloading) {
            preloading = false
            EventDispatcher2.dispatch(eventId(VideoEventType.VideoPreload), 0, ResultText.Fail.ordinal, unionId)
        }
    }

    open fun onPlatformShow(event: Int, data: Pair<AdHolder, Any?>, context: EventHandlerContext) {
        val ad = data.first as TimedVideoSession
        (data.second as? AdEventData)?.let { ad.setEventData(it) }
    }

    open fun onPlatformShowError(event: Int, data: Pair<AdHolder, Any?>, context: EventHandlerContext) {
        val ad = data.first as TimedVideoSession
        logger.w { "show error-${platform.providerName},${data.second}" }
        // Only a session still registered answers, so a later close for the same placement sends
        // nothing.
        if (showingMap.remove(ad.placementKey) != null) {
            EventDispatcher2.dispatch(showEvent, 0, ResultText.Fail.ordinal, "")
        }
    }

    open fun onPlatformClose(event: Int, ad: TimedVideoSession, context: EventHandlerContext) {
        if (showingMap.remove(ad.placementKey) != null) {
            EventDispatcher2.dispatch(showEvent, 1, ResultText.Success.ordinal, "")
        }
        context.eventQueue.requireStates(event)
    }
}
