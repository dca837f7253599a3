/*
 * Loads and shows rewarded video ads through the Bigo Ads SDK as a BaseAdLoader. fetchAd builds a
 * request for slotId, loads it, and passes the callback either a wrapped ad or an Exception.
 * presentAd expects a response from fetchAd and attaches a listener that forwards click,
 * impression, open, reward, close and error events to the AdShowSession. It then shows the ad, and
 * the ad is destroyed when it closes or fails.
 */
package com.ads

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.RewardAdInteractionListener
import sg.bigo.ads.api.RewardVideoAd
import sg.bigo.ads.api.RewardVideoAdLoader
import sg.bigo.ads.api.RewardVideoAdRequest

class RewardAdProvider : BaseAdLoader() {

    override val adType: String
        get() = StringObfuscator.decode(byteArrayOf(), byteArrayOf())

    /**
     * Read from RemoteConfig.region on every access, so a changed value applies to the next fetch.
     */
    override val slotId: String
        get() = RemoteConfig.region

    override fun fetchAd(callback: (AdResponse?, Throwable?) -> Unit) {
        val adRequest = RewardVideoAdRequest.Builder()
            .withSlotId(slotId)
            .build()

        val adLoader = RewardVideoAdLoader.Builder()
            .withExt(AdSdkInitializer.getDeviceInfo())
            .withAdLoadListener(object : AdLoadListener<RewardVideoAd> {
                override fun onAdLoaded(ad: RewardVideoAd) {
                    callback(InterstitialAdWrapper(this@RewardAdProvider, ad), null)
                }

                // A load failure becomes one Exception whose message joins the SDK error code and
                // message, and the response is null.
                override fun onError(error: AdError) {
                    val msg = StringObfuscator.codec.decode(byteArrayOf(), byteArrayOf(10)) + error.code +
                        StringObfuscator.codec.decode(byteArrayOf(), byteArrayOf()) + error.message
                    callback(null, Exception(msg))
                }
            })
            .build()

        adLoader.loadAd(adRequest)
    }

    override fun presentAd(statement: StatementInfo, response: AdResponse, session: AdShowSession) {
        // Both casts assume the response came from fetchAd; any other AdResponse throws
        // ClassCastException.
        val rewardVideoAd = (response as InterstitialAdWrapper).ad as RewardVideoAd

        rewardVideoAd.setAdInteractionListener(object : RewardAdInteractionListener {
            override fun onAdClicked() {
                session.sendClick(InterstitialBidOffer(this@RewardAdProvider, rewardVideoAd))
            }

            override fun onAdClosed() {
                rewardVideoAd.destroy()
                session.scheduleClose()
            }

            override fun onAdError(error: AdError) {
                rewardVideoAd.destroy()
                val errorMsg = StringObfuscator.codec.decode(byteArrayOf(), byteArrayOf(10)) + error.code +
                    StringObfuscator.codec.decode(byteArrayOf(), byteArrayOf()) + error.message
                session.scheduleError(Exception(errorMsg))
            }

            override fun onAdImpression() {
                session.sendImpression(InterstitialBidOffer(this@RewardAdProvider, rewardVideoAd))
            }

            override fun onAdOpened() {
                session.scheduleShown(InterstitialBidOffer(this@RewardAdProvider, rewardVideoAd))
            }

            override fun onAdRewarded() {
                session.scheduleReward()
            }
        })

        rewardVideoAd.show()
    }

    companion object {
        val instance: RewardAdProvider by lazy { RewardAdProvider() }
        /**
         * Both remote values must be non-empty; an empty string in either means not configured.
         */
        fun isConfigured(): Boolean = RemoteConfig.sessionId.isNotEmpty() && RemoteConfig.region.isNotEmpty()
    }
}
