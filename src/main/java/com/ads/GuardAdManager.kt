/*
 * Its state lives in three plain collections with no locking. guards holds one entry per network
 * that is loading or has an ad; failures counts each network's failures in a row; waiting holds
 * the holders asking for a load. onGuardEvent finds a guard's request by identity, so events from
 * a guard that was shown or dropped are ignored, except for close.
 */
package com.ads

/**
 * Keeps one ad of its kind (adType) loaded on each network of its LoadRequests, listed in order of
 * preference, and shows the first one loaded. Each network loads into a GuardAdPlatform, whose
 * load, load error and close come back here on the bus (tag); its show, reward and show error go
 * to the holder that asked for the show. A network that fails to load is reported with its count
 * of failures in a row and is tried again at the next load; a closed ad is replaced by a new load.
 */
class GuardAdManager(private val adType: String, private val requests: List<LoadRequest>) {
    // A network's platform and how long its loaded ad stays valid (ms; Int.MAX_VALUE: the network keeps it).
    class LoadRequest(val platform: AdPlatform, val expires: Int)

    private val guards = mutableMapOf<LoadRequest, GuardAdPlatform>()
    private val failures = mutableMapOf<LoadRequest, Int>()
    private val waiting = mutableListOf<AdHolder>()
    /**
     * Registered once per manager; the returned tag is given to every guard, so that its events
     * return to onGuardEvent.
     */
    private val tag = EventDispatcher2.register(Int.MAX_VALUE) { _: Int, e: Triple<VideoEventType, GuardAdPlatform, Any?>, _: EventHandlerContext ->
        onGuardEvent(e.first, e.second, e.third)
    }

    // The unit id of the ad that a show would use, or "" while none is loaded.
    val unionId: String
        get() = ready()?.platform?.unionId ?: ""

    /**
     * The order of requests is the order of preference: the first network whose guard has a cached
     * ad that passes valid(true) wins.
     */
    private fun ready(): LoadRequest? = requests.firstOrNull { req ->
        guards[req]?.let { it.cachedAd != null && it.valid(true) } == true
    }

    /**
     * Starts a load on each initialized network that has no ad loaded or loading, or whose ad expired.
     */
    fun preloadOptions() {
        // All guards are in place before the first load starts, so that a network failing at once
        // still finds the others loading.
        requests.filter { it.platform.isInitialized() }.mapNotNull { req ->
            val guard = guards[req]
            // A guard that is still loading has no cached ad and is left alone, so calling this
            // again does not start a second load on the same network.
            if (guard == null || (guard.cachedAd != null && !guard.valid(true))) {
                req to GuardAdPlatform(tag, req.expires, req.platform.providerName, adType).also { guards[req] = it }
            } else {
                null
            }
        }.forEach { (req, guard) -> req.platform.load(guard) }
    }

    /**
     * Tells vad VideoPlatformLoad at once if an ad is loaded, else when one loads; or
     * VideoPlatformLoadError when no network is left loading.
     */
    fun load(vad: AdHolder) {
        if (ready() != null) {
            vad.sendEvent(VideoEventType.VideoPlatformLoad, true)
            return
        }
        waiting.add(vad)
        preloadOptions()
        // If guards is still empty after the preload, nothing is loading or loaded, so every
        // waiting holder fails at once.
        if (guards.isEmpty()) failWaiting(Exception("no ad network to load"))
    }

    // Shows the loaded ad of the first network that has one, on behalf of vad.
    fun show(vad: AdHolder) {
        val req = ready() ?: return vad.sendEvent(VideoEventType.VideoPlatformShowError, Exception("not ready yet"))
        // The guard leaves the map before the show. The next preloadOptions then starts a fresh
        // load for this network, and this guard's later load events are ignored.
        val guard = guards.remove(req)!!
        // From here on, the show, reward and show-error events of this guard go to vad.
        guard.setDelegate(vad)
        req.platform.show(guard)
    }

    private fun onGuardEvent(type: VideoEventType, guard: GuardAdPlatform, arg: Any?) {
        // Events of a guard that was shown or replaced find no request here.
        val req = requests.firstOrNull { guards[it] === guard }
        when (type) {
            VideoEventType.VideoPlatformLoad -> if (req != null) {
                // A load that carries no payload caches true, so cachedAd is non-null in either
                // case.
                guard.cacheAd(arg ?: true)
                failures.remove(req)
                // waiting is copied and cleared before any holder is told, so a holder that calls
                // load again from sendEvent is kept for the next round.
                val told = waiting.toList()
                waiting.clear()
                told.forEach { it.sendEvent(VideoEventType.VideoPlatformLoad, true) }
            }

            VideoEventType.VideoPlatformLoadError -> if (req != null) {
                guards.remove(req)
                // For example, two failures in a row report a count of 2. A successful load
                // removes the entry, so the next failure reports 1.
                val count = (failures[req] ?: 0) + 1
                failures[req] = count
                // A payload that is not a Throwable is wrapped, with its text as the message.
                val error = arg as? Throwable ?: Exception("$arg")
                guard.reportLoadError(error, count, req.platform.unionId)
                // Only the last network to fail also fails the waiting holders; while another
                // network is still loading, they keep waiting.
                if (guards.isEmpty()) failWaiting(error)
            }

            // Handled without a matching request, because a shown guard was already removed. The
            // close reaches the holder that showed the ad, and a new load starts.
            VideoEventType.VideoPlatformClose -> {
                guard.delegate.value?.sendEvent(VideoEventType.VideoPlatformClose, arg)
                preloadOptions()
            }

            else -> {}
        }
    }

    private fun failWaiting(error: Throwable) {
        val told = waiting.toList()
        waiting.clear()
        told.forEach { it.sendEvent(VideoEventType.VideoPlatformLoadError, error) }
    }
}
