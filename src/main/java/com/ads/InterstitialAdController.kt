/*
 * Loads and shows one kind of full-screen ad through the Bigo ads SDK as a BaseAdLoader subclass,
 * reached through a lazily created singleton. fetchAd requests an ad for the slot named by
 * RemoteConfig.appName. It reports either a wrapped InterstitialAd or an Exception carrying the
 * SDK error code and message. presentAd attaches a listener that forwards impression, open, click,
 * error and close events to the AdShowSession, then shows the ad.
 */
package com.ads

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

class InterstitialAdController private constructor() : BaseAdLoader() {

    override fun getAdType(): String = StringDecoder.decode(byteArrayOf(), byteArrayOf())

    override fun getSlotId(): String = RemoteConfig.appName

    override fun fetchAd(callback: (AdResponse?, Throwable?) -> Unit) {
        val adRequest = InterstitialAdRequest.Builder().withSlotId(getSlotId()).build()
        val loader = InterstitialAdLoader.Builder()
            .withExt(AdSdkInitializer.getDeviceInfo())
            .withAdLoadListener(object : AdLoadListener<InterstitialAd> {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // The wrapper holds this controller and the SDK ad, which presentAd later
                    // unwraps.
                    callback(InterstitialAdWrapper(this@InterstitialAdController, ad), null)
                }

                override fun onError(error: AdError) {
                    val message = StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + error.code + StringDecoder.decode(byteArrayOf(), byteArrayOf()) + error.message
                    // A null response with an error makes BaseAdLoader clear its cached ad and
                    // count a failed attempt toward the backoff.
                    callback(null, Exception(message))
                }
            }).build()
        loader.loadAd(adRequest)
    }

    override fun presentAd(statement: StatementInfo, response: AdResponse, session: AdShowSession) {
        // Only responses produced by this controller's fetchAd can be shown; any other AdResponse
        // type fails this cast.
        val wrapper = response as InterstitialAdWrapper
        val ad = wrapper.ad
        ad.setAdInteractionListener(object : AdInteractionListener {
            override fun onAdImpression() {
                session.sendImpression(InterstitialBidOffer(this@InterstitialAdController, ad))
            }

            override fun onAdOpened() {
                session.scheduleShown(InterstitialBidOffer(this@InterstitialAdController, ad))
            }

            override fun onAdError(error: AdError) {
                // The SDK ad is destroyed on both error and close, so a finished ad object is not
                // reused.
                ad.destroy()
                val message = StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + error.code + StringDecoder.decode(byteArrayOf(), byteArrayOf()) + error.message
                session.scheduleError(Exception(message))
            }

            override fun onAdClosed() {
                ad.destroy()
                session.scheduleClose()
            }

            override fun onAdClicked() {
                session.sendClick(InterstitialBidOffer(this@InterstitialAdController, ad))
            }
        })
        ad.show()
    }

    companion object {
        /**
         * lazy in its default mode synchronizes creation, so concurrent first calls still get one
         * shared instance.
         */
        private val instance: InterstitialAdController by lazy { InterstitialAdController() }

        /**
         * Both values must be non-empty; appName also serves as the slot id for requests.
         */
        val isConfigured: Boolean
            get() = RemoteConfig.sessionId.isNotEmpty() &&
                RemoteConfig.appName.isNotEmpty()

        fun getInstance(): InterstitialAdController = instance
    }
}
