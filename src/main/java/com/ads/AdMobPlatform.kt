/*
 * Adapts AdMob app-open ads to the AdPlatform contract. load requests an AppOpenAd and reports the
 * outcome through the AdHolder's events, and show displays the ad that the holder has cached. A
 * successful load, which sends VideoPlatformLoad with the ad, must come before show, because show
 * casts handler.cachedAd to AppOpenAd. Revenue is reported separately through reportEnd each time
 * AdMob fires a paid event for a loaded ad.
 */
package com.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd
import io.github.aakira.napier.Napier

class AdMobPlatform : AdPlatform {

    override val providerName: String
        get() = "admob"

    val isPaid: Boolean
        get() = false

    override fun isInitialized(): Boolean = true

    override val unionId: String
        get() = SdkState.session.adAppOpenUnionId

    override fun load(
        // 事件收集类, 用于通知事件执行
        handler: AdHolder,
    ) {
        // Resolved once per load and captured by the paid-event listener, so revenue is reported
        // under the id that was actually requested.
        val unionId: String
        if (AdConfig.admobEnabled) {
            // When AdMob is enabled, an empty session id ends the load with an error event, and no
            // SDK request is made.
            if (this.unionId.isEmpty()) {
                // 参数空
                // load接口不用执行
                handler.sendEvent(
                    VideoEventType.VideoPlatformLoadError,
                    Exception("unionId empty"),
                )
                return
            }
            unionId = this.unionId
        } else {
            // admob启用检查
            Napier.w(tag = "AppOpenManagerPlatform") { "admob enable = false" }
            // When AdMob is disabled, the load still runs against this fixed ad unit id after a
            // warning is logged.
            unionId = "ca-app-pub-3940256099942544/3419835294"
        }
        val callback = object : AppOpenAd.AppOpenAdLoadCallback() {
            // The paid listener is attached before the load event is sent, so paid events that
            // arrive after the ad is shown are still reported.
            override fun onAdLoaded(ad: AppOpenAd) {
                // 收益上报
                ad.onPaidEventListener =
                    OnPaidEventListener {
                        onPaidEvent(
                            handler,
                            unionId,
                            it,
                        )
                    }
                handler.sendEvent(
                    VideoEventType.VideoPlatformLoad,
                    ad,
                )
            }

            // The failure becomes an Exception that carries the SDK code and message; this path
            // does not retry.
            override fun onAdFailedToLoad(error: LoadAdError) {
                handler.sendEvent(
                    VideoEventType.VideoPlatformLoadError,
                    Exception("code:${error.code}, msg:${error.message}"),
                )
            }
        }
        val request = AdRequest.Builder().build()
        // 2: 横屏, 1: 竖屏
        val orientation: Int = if (DeviceInfo.isLandscape()) {
            2
        } else {
            1
        }
        // Requires a current activity at load time; the !! throws if there is none.
        AppOpenAd.load(
            ActivityHolder.currentActivity!!, // ctx
            unionId, // unionId
            request, // adRequest
            orientation, // screen orientation
            callback, // callback
        )
    }

    override fun show(
        // 事件收集类, 用于通知事件执行
        handler: AdHolder,
    ) {
        // Throws if cachedAd is null or is not an AppOpenAd, for example when show is called
        // before any successful load.
        val ad = handler.cachedAd as AppOpenAd
        // The callback is set before ad.show so that no full-screen event is missed.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            // 显示失败
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                handler.sendEvent(
                    VideoEventType.VideoPlatformShowError,
                    Exception("code: ${error.code}, msg:${error.message}"),
                )
            }

            // Dismissal sends a close event with null data, while the shown event reports the ad's
            // own adUnitId.
            override fun onAdDismissedFullScreenContent() {
                handler.sendEvent(VideoEventType.VideoPlatformClose, null)
            }

            // 显示成功
            override fun onAdShowedFullScreenContent() {
                // 上报显示事件
                handler.sendEvent(
                    VideoEventType.VideoPlatformShow,
                    AdEventData(
                        platform = "admob",
                        unionId = ad.adUnitId,
                    ),
                )
            }
        }
        // 显示广告
        ad.show(
            ActivityHolder.currentActivity!!, // ctx
        )
    }

    // 应用层收益上报
    private fun onPaidEvent(
        handler: AdHolder,
        unionId: String,
        adValue: AdValue,
    ) {
        // valueMicros is in millionths of the currency unit, so 2500000 micros gives a cost of
        // 2.5.
        val cost = adValue.valueMicros / 1000000.0
        val accuracyType = adValue.precisionType.toString()
        val currencyCode = adValue.currencyCode

        handler.reportEnd(
            AdEventData(
                platform = "admob",
                unionId = unionId,
                cost = cost,
                accuracyType = accuracyType,
                currencyCode = currencyCode,
            ),
        )
    }
}
