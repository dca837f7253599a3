/*
 * Keeps one banner per placement name and reacts to two SDK events, each allowed only in the Init
 * state: AdBannerInit creates or rebuilds banners from layout specs, and AdBannerShow shows or
 * hides existing banners. Both handlers work on the shared slots map, so init must run for a
 * placement before show can affect it. A banner is rebuilt only when its stored spec differs from
 * the new one.
 */
package com.ads

// AdBannerEventHandler：持有 pname → BannerRequest 的映射，
// 处理 AdBannerInit（创建/重建 banner）与 AdBannerShow（按 pname 展示/隐藏）事件。
//
// 初始化时，若某 pname 的布局未变化则复用现有 banner，否则销毁后重建。
// 展示时只对状态发生变化的 banner 调用 attach/hide。
internal class AdBannerEventHandler : AdRegistry {
    private val bannerAds = BannerAds()
    private val slots = mutableMapOf<String, BannerRequest>()

    override fun getAdapters(): List<EventStep<*, *>> = listOf(
        PairEventHandler(SdkEvent.AdBannerInit.ordinal, ::onInit).requireStates(SdkEvent.Init.ordinal),
        PairEventHandler(SdkEvent.AdBannerShow.ordinal, ::onShow).requireStates(SdkEvent.Init.ordinal),
    )

    override fun getTypedListeners(): List<EventObserver<*>> = emptyList()

    // AdBannerInit
    private fun onInit(event: Int, settings: List<AdLayoutSpec>, context: EventHandlerContext) {
        // Diff the request against the current banners per placement
        val wantedMap = settings.associateBy(AdLayoutSpec::pname)
        wantedMap.forEach { (pname, spec) ->
            val ref = slots[pname]
            if (ref == null) {
                addBanner(pname, spec)
            } else {
                val cur = ref.options
                // An unchanged spec keeps the live banner. A changed spec destroys the old banner
                // before addBanner replaces the map entry.
                if (!cur.eq(spec)) {
                    bannerAds.destroyBanner(ref)
                    addBanner(pname, spec)
                }
            }
        }
    }


    // AdBannerShow
    private fun onShow(event: Int, showPnames: List<String>, context: EventHandlerContext) {
        if (SdkState.initialized.value) return
        val show = showPnames.toSet()
        // The compareAndSet calls make attach and hide fire only on a real change. For example,
        // with shown=false and the pname listed, the banner is attached and shown becomes true;
        // repeating the same list then does nothing.
        slots.forEach { (pn, ref) ->
            if (show.contains(pn)) {
                if (ref.shown.compareAndSet(false, true)) {
                    bannerAds.attachBanner(ref)
                }
            } else {
                if (ref.shown.compareAndSet(true, false)) {
                    bannerAds.hideBanner(ref)
                }
            }
        }
    }

    private fun addBanner(pname: String, options: AdLayoutSpec) {
        val newRef = BannerRequest(options, "max", bannerAds.unionId)
        // Nulls become empty strings so each field keeps its position, for example
        // "app^^dev^sess^ver" when userId is null.
        val fields = listOf(
            SdkState.settings.appId,
            SdkState.settings.userId ?: "",
            SdkState.settings.deviceId ?: "",
            SdkState.pipeline.sessionId() ?: "",
            AdManager.sdkVersion,
        )
        bannerAds.showBanner(newRef, fields.joinToString(separator = "^"))
        slots[pname] = newRef
    }


    companion object {
        val logger = Logger(AdBannerEventHandler::class)
    }
}
