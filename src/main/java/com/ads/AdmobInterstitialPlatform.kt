/*
 * Loads and shows AdMob interstitial ads for an AdHolder, turning AdMob's load, paid, click, show
 * and dismiss callbacks into holder events and reports. load picks a unit ID and requests an ad
 * against the current activity. On success, it passes the ad to the holder with VideoPlatformLoad.
 * show then expects vad.cachedAd to hold an InterstitialAd, because it casts that value directly.
 * Both methods dereference ActivityHolder.currentActivity and throw if it is null.
 */
package com.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import io.github.aakira.napier.Napier

class AdmobInterstitialPlatform() : AdPlatform {
    /**
     * The ID is read once, when the object is constructed. While AdMob is enabled, an empty value
     * makes load report an error instead of sending a request.
     */
    override val unionId: String = SdkState.session.adAdmobInterUnionId
    override fun onEvent(vad: AdHolder, vadWebView: GuardVideoAdWebView) {
        super.onEvent(vad, vadWebView)
    }

    /**
     * When AdMob is enabled and the unit ID is empty, load sends VideoPlatformLoadError and
     * returns without a request. The return inside the ifEmpty lambda exits load itself.
     */
    override fun load(vad: AdHolder) {
        val unionId =
            if (AdConfig.admobEnabled) {
                this.unionId.ifEmpty {
                    vad.sendEvent(
                        VideoEventType.VideoPlatformLoadError,
                        Exception("unionId empty")
                    )
                    return
                }
            } else {
                // AdMob disabled: use the public AdMob test interstitial unit
                Napier.w(tag = "PlatformAdmobInter") { "admob enable = false" }
                "ca-app-pub-3940256099942544/1033173712"
            }

        val adRequest: AdRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            ActivityHolder.currentActivity!!,
            unionId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // The paid listener is attached before the holder hears of the load, so
                    // revenue reported for any later impression reaches the holder.
                    ad.onPaidEventListener = OnPaidEventListener { reportPaidEvent(vad, ad, it) }
                    vad.sendEvent(VideoEventType.VideoPlatformLoad, ad)
                }

                private fun reportPaidEvent(
                    vad: AdHolder, ad: InterstitialAd, adValue: AdValue
                ) {
                    val unionId = ad.adUnitId
                    // valueMicros counts millionths of the currency unit, so 1500000 micros
                    // becomes 1.5.
                    val value = adValue.valueMicros / 1e6
                    val precision = "${adValue.precisionType}"
                    val currency = adValue.currencyCode
                    vad.reportEnd(AdEventData("admob", unionId, value, precision, currency))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    vad.sendEvent(
                        VideoEventType.VideoPlatformLoadError,
                        Exception("code:${error.code}, msg:${error.message}")
                    )
                }
            })

    }

    override fun show(vad: AdHolder) {
        // The cast throws if cachedAd is null or is not an InterstitialAd. The callback is set
        // before show so that no early event is missed.
        val ad = vad.cachedAd as InterstitialAd
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            // A click is reported through reportStart, separately from the VideoPlatformShow event
            // sent below.
            override fun onAdClicked() {
                val unionId = ad.adUnitId
                vad.reportStart(AdEventData("admob", unionId))
            }

            override fun onAdDismissedFullScreenContent() {
                vad.sendEvent(VideoEventType.VideoPlatformClose, null)
            }

            override fun onAdFailedToShowFullScreenContent(err: AdError) {
                vad.sendEvent(
                    VideoEventType.VideoPlatformShowError,
                    Exception("code: ${err.code}, msg:${err.message}")
                )
            }

            override fun onAdShowedFullScreenContent() {
                vad.sendEvent(
                    VideoEventType.VideoPlatformShow,
                    AdEventData("admob", ad.adUnitId)
                )
            }
        }
        ad.show(ActivityHolder.currentActivity!!)
    }

    val name: String
        get() = unionId
    override val providerName: String
        get() = "admob"
    override fun isInitialized(): Boolean = true
    val isBiddable: Boolean
        get() = false
}
