package com.ads

import android.content.res.Resources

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

    /**
     * A banner's height: 90 dp on tablets (smallest width 600 dp), else 50 dp.
     */
    fun bannerFitHeightPx(): Int {
        val metrics = Resources.getSystem().displayMetrics
        val dp = if (Resources.getSystem().configuration.smallestScreenWidthDp >= 600) 90 else 50
        return (dp * metrics.density + 0.5f).toInt()
    }
}
