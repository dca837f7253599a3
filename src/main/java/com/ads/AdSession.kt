/*
 * The bases lie 2000 and 3000 apart, so the three handlers' ids stay distinct while VideoEventType
 * has fewer than 2000 entries. Example: fullVideoAd with VideoShow requests 3000 plus VideoShow's
 * ordinal. getUnionIdOf returns its argument unchanged.
 */
package com.ads

/**
 * The ad calls of Sdk: each goes on the bus to the video handler registered at its event base
 * (mainSDKInit), as eventBase + VideoEventType.ordinal.
 */
object AdSession {
    const val appOpenBase = 1000
    const val fullVideoBase = 3000
    const val rewardBase = 6000

    fun rewardAd(type: VideoEventType, options: Any, fn: (Int, String, String?) -> Unit) =
        EventDispatcher2.request(rewardBase + type.ordinal, options, fn)

    fun fullVideoAd(type: VideoEventType, options: Any, fn: (Int, String, String?) -> Unit) =
        EventDispatcher2.request(fullVideoBase + type.ordinal, options, fn)

    fun appOpenAd(type: VideoEventType, options: Any, fn: (Int, String, String?) -> Unit) =
        EventDispatcher2.request(appOpenBase + type.ordinal, options, fn)

    // The union that a network's ads are reported under (/flowsdk/ad): the network's own name.
    fun getUnionIdOf(platform: String): String = platform

    // The height of a banner (BannerAds' size: 90 dp on tablets, else 50 dp), in pixels.
    fun bannerFitHeightPx(): Int = BannerAds.bannerSize.second
}
