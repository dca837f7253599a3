/*
 * Loads and shows AdMob interstitial ads through the shared BaseAdLoader flow. fetchAd picks a
 * slot id from RemoteConfig and asks the SDK to load an ad. It reports through a two-argument
 * callback that gets either an AdResponse or a Throwable, where the AdResponse is a PendingOffer
 * wrapping the loaded ad. presentAd takes that PendingOffer, wires the paid-event and full-screen
 * callbacks to the AdShowSession, and shows the ad on the current activity. A successful fetchAd
 * must therefore come before presentAd, which casts its response without checking.
 */
package com.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import io.github.aakira.napier.Napier

class AdMobInterstitial : BaseAdLoader() {
    override val slotId: String
        get() = RemoteConfig.userId

    override val adType: String
        get() = StringDecoder.decode(byteArrayOf(), byteArrayOf())

    /**
     * Mirrors the private loaded flag declared further down, which starts out false.
     */
    override val isActive: Boolean
        get() = loaded

    override fun fetchAd(callback: Function2<AdResponse?, Throwable?, Unit>) {
        val slotId: String
        val adRequest: AdRequest

        // When ads are enabled, an empty slot id fails at once through the callback and no SDK
        // load is attempted. When they are disabled, a warning is logged and loading still goes
        // ahead with a fixed decoded slot id.
        if (RemoteConfig.adsEnabled) {
            if (this.slotId.isEmpty()) {
                callback.invoke(
                    null,
                    Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10))),
                )
                return
            }
            slotId = this.slotId
        } else {
            // Ads disabled: warn and fall back to a fixed slot id
            Napier.w(tag = StringDecoder.decode(byteArrayOf(), byteArrayOf(10))) {
                StringDecoder.decode(byteArrayOf(), byteArrayOf())
            }
            slotId = StringDecoder.decode(byteArrayOf(), byteArrayOf())
        }
        adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            ActivityProvider.getActivity(),
            slotId,
            adRequest,
            InterstitialLoadCallback(callback, this),
        )
    }

    /**
     * Expects the PendingOffer built in InterstitialLoadCallback.onAdLoaded, and any other
     * response or payload type throws ClassCastException. Both listeners are attached before show
     * so that early paid and display events reach the session.
     */
    override fun presentAd(statement: StatementInfo, response: AdResponse, session: AdShowSession) {
        (response as PendingOffer).payload.let { ad ->
            (ad as InterstitialAd).setOnPaidEventListener {
                onPaidEvent(session, this, it)
            }
            ad.fullScreenContentCallback =
                FullScreenCallback(session, this)
            ad.show(ActivityProvider.getActivity())
        }
    }

    /**
     * Maps SDK full-screen events onto the session: dismissal closes it, and a show failure
     * becomes an error carrying the SDK code and message. Display and click are reported with an
     * AdValueInfo that has no revenue value.
     */
    class FullScreenCallback(
        private val session: AdShowSession,
        private val admob: AdMobInterstitial,
    ) : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            session.scheduleClose()
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            session.scheduleError(
                Exception(
                    "${StringDecoder.decode(byteArrayOf(), byteArrayOf(10))}${error.code}${StringDecoder.decode(byteArrayOf(), byteArrayOf())}" + error.message
                )
            )
        }

        override fun onAdShowedFullScreenContent() {
            session.scheduleShown(
                AdValueInfo(admob, null)
            )
        }

        override fun onAdClicked() {
            session.sendClick(AdValueInfo(admob, null))
        }
    }

    private var loaded = false

    companion object {
        /**
         * The paid-event listener is the only path that passes a non-null AdValue into
         * AdValueInfo, so impressions carry revenue while shown and click reports do not.
         */
        private fun onPaidEvent(
            session: AdShowSession,
            admob: AdMobInterstitial,
            value: AdValue,
        ) {
            session.sendImpression(AdValueInfo(admob, value))
        }

        private val instanceLazy: Lazy<AdMobInterstitial> = lazy {
            AdMobInterstitial()
        }

        val instance get() = instanceLazy.value

        /**
         * This is the same non-empty slot-id check that fetchAd applies when ads are enabled.
         */
        fun isConfigured(): Boolean {
            return RemoteConfig.userId.isNotEmpty()
        }
    }

    class InterstitialLoadCallback(
        private val callback: Function2<AdResponse?, Throwable?, Unit>,
        private val admob: AdMobInterstitial,
    ) : InterstitialAdLoadCallback() {
        /**
         * On each load outcome exactly one of the two callback arguments is non-null.
         */
        override fun onAdLoaded(ad: InterstitialAd) {
            callback.invoke(PendingOffer(admob, ad), null)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            callback.invoke(
                null,
                Exception("${StringDecoder.decode(byteArrayOf(), byteArrayOf(10))}${error.code}${StringDecoder.decode(byteArrayOf(), byteArrayOf())}" + error.message),
            )
        }
    }
}
