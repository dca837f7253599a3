/*
 * Loads and shows one app-open ad through the MAX SDK on behalf of the base loader. fetchAd
 * creates the ad object once, wires a single event bridge to it, stores the caller's callback in
 * loadCallback and starts a load. presentAd stores the show session in showCallback before
 * showing, so the bridge can report events back to the current caller.
 */
package com.ads

import com.applovin.mediation.ads.MaxAppOpenAd
import kotlinx.atomicfu.atomic

class AppOpenAdManager : BaseAdLoader() {
    private var loaded: Boolean = false
    private var appOpenAd: MaxAppOpenAd? = null

    /**
     * Shared with the bridge. Each fetchAd overwrites it, so only the latest caller's callback is
     * held.
     */
    private val loadCallback = atomic<((loadedAd: AdResponse?, throwable: Throwable?) -> Unit)?>(null)
    private val showCallback = atomic<AdShowSession?>(null)

    override fun getSlotId() = AppGraph.getSettings().app_open_slot



    override fun presentAd(info: StatementInfo, response: AdResponse, session: AdShowSession) {
        val item = appOpenAd
        // When no ad object exists or the SDK says it is not ready, the session gets an error
        // instead of a show.
        if (item == null || !item.isReady()) {
            session.scheduleError(Exception(StringCipher.decoder.decode(byteArrayOf(), byteArrayOf())))
            return
        }

        // Set before showAd so the bridge already holds this session when show events arrive.
        showCallback.value = session
        item.showAd(session.eventName, info.describe())
    }


    override val adType: String get() = StringCipher.decode(byteArrayOf(), byteArrayOf())

    override fun isRetryable(): Boolean {
        return loaded
    }

    override fun fetchAd(callback: (AdResponse?, Throwable?) -> Unit) {
        if (getSlotId().isEmpty()) {
            callback(null, Exception(StringCipher.decoder.decode(byteArrayOf(), byteArrayOf(10))))
            return
        }

        // The ad object and its listeners are created only on the first fetch. Later fetches reuse
        // them and just reload.
        if (appOpenAd == null) {
            appOpenAd = MaxAppOpenAd(getSlotId(), ActivityProvider.getActivity())
            appOpenAd!!.also { item ->
                // one bridge receives both revenue and lifecycle events
                val bridge = MaxAdEventBridge(
                    context = this,
                    loadCallback = loadCallback,
                    showCallback = showCallback
                )
                item.setRevenueListener(bridge)
                item.setListener(bridge)
            }
        }
        loadCallback.value = callback
        appOpenAd!!.loadAd()
    }


    companion object {
        /**
         * A lazily created singleton, built on first access to instance.
         */
        val instanceLazy = lazy { AppOpenAdManager() }

        val instance : AppOpenAdManager
            get() = instanceLazy.value
    }
}
