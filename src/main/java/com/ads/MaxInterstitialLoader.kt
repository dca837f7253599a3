/*
 * A lazily created singleton that loads and shows AppLovin MAX interstitials for one unit id taken
 * from settings. The MaxInterstitialAd is created on the first fetch and reused after that, with
 * one MaxAdEventBridge serving as both its listener and its revenue listener. fetchAd and
 * presentAd hand their callback and session to the bridge through two shared atomic slots.
 */
package com.ads

import com.applovin.mediation.ads.MaxInterstitialAd
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class MaxInterstitialLoader private constructor() : BaseAdLoader() {

    private var interstitialAd: MaxInterstitialAd? = null

    private val pendingCallback: AtomicRef<((AdResponse?, Throwable?) -> Unit)?> =
        atomic(null)

    private val adUnitId: String =
        AppGraph.getSettings().getTokenHolder()

    private val pendingRequest: AtomicRef<AdShowSession?> =
        atomic(null)

    private val label: String =
        StringCipher.decode(byteArrayOf(), byteArrayOf())

    override fun getAdType(): String = label

    override fun getSlotId(): String = adUnitId

    override fun fetchAd(onResult: (AdResponse?, Throwable?) -> Unit) {
        // An empty unit id fails at once, without creating the ad.
        if (adUnitId.isEmpty()) {
            onResult(null, Exception(StringCipher.decode(byteArrayOf(), byteArrayOf(10))))
            return
        }
        if (interstitialAd == null) {
            // The activity is taken only at the first fetch; later fetches reuse this ad.
            interstitialAd = MaxInterstitialAd(adUnitId, ActivityProvider.getActivity())
            MaxAdEventBridge(this, pendingCallback, pendingRequest).also {
                interstitialAd?.setRevenueListener(it)
                interstitialAd?.setListener(it)
            }
        }
        // Only the latest callback is kept; a second fetch made before the first finishes replaces
        // it.
        pendingCallback.value = onResult
        interstitialAd?.loadAd()
    }

    override fun presentAd(event: StatementInfo, adResponse: AdResponse, session: AdShowSession) {
        // The ad must be ready; otherwise the session gets an error and nothing is shown.
        val ad = interstitialAd?.takeIf { it.isReady } ?: run {
            session.scheduleError(Exception(StringCipher.decode(byteArrayOf(), byteArrayOf())))
            return
        }
        pendingRequest.value = session
        ad.showAd(session.eventName, event.describe())
    }

    companion object {
        private val lazyInstance: Lazy<MaxInterstitialLoader> = lazy { MaxInterstitialLoader() }

        val instance: MaxInterstitialLoader by lazyInstance
    }
}
