/*
 * Routes AppLovin MAX rewarded-ad and revenue callbacks to two shared AdHolder slots. Load
 * outcomes take and clear the load slot. Hide and display failure take and clear the show slot,
 * while display, click, reward and revenue only read it. So a show holder hears events until the
 * ad closes or fails, and it must be placed in vadShow before showing for any of them to reach it.
 */
package com.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicRef

/**
 * Bridges AppLovin MAX rewarded ad callbacks to the listener waiting on the
 * current load ([vadLoad]) and the one waiting on the current show ([vadShow]).
 */
internal class PlatformMaxRewardListener(
    private val vadLoad: AtomicRef<AdHolder?>,
    private val vadShow: AtomicRef<AdHolder?>
) : MaxRewardedAdListener, MaxAdRevenueListener {

    // ── MaxAdListener ─────────────────────────────────────────────────────

    override fun onAdLoaded(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onAdLoaded" }
        // getAndSet(null) takes and clears in one atomic step, so a repeated load callback finds
        // null and sends nothing.
        vadLoad.getAndSet(null)?.sendEvent(VideoEventType.VideoPlatformLoad, true)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        Napier.d { "PlatformMaxRewardListener onAdLoadFailed" }
        // A null error still yields an exception, with message "code=null,msg=null".
        vadLoad.getAndSet(null)?.sendEvent(
            VideoEventType.VideoPlatformLoadError,
            Exception("code=${error?.code},msg=${error?.message}")
        )
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onAdDisplayed" }
        val (network, placement) = MaxPlatform.getNetworkInfo(ad)
        // The holder is read, not cleared, so later click, reward, revenue and close callbacks
        // still reach it.
        vadShow.value?.sendEvent(VideoEventType.VideoPlatformShow, AdEventData(network, placement))
    }

    override fun onAdHidden(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onAdHidden" }
        // Clearing here ends the show, so callbacks arriving after the hide are dropped.
        vadShow.getAndSet(null)?.sendEvent(VideoEventType.VideoPlatformClose, null)
    }

    override fun onAdClicked(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onAdClicked" }
        val (network, placement) = MaxPlatform.getNetworkInfo(ad)
        // A click is forwarded to the holder's reportStart with the network and placement pair
        // from MaxPlatform.getNetworkInfo.
        vadShow.value?.reportStart(AdEventData(network, placement))
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        Napier.d { "PlatformMaxRewardListener onAdDisplayFailed" }
        vadShow.getAndSet(null)?.sendEvent(
            VideoEventType.VideoPlatformShowError,
            Exception("code=${error?.code},msg=${error?.message}")
        )
    }

    // ── MaxRewardedAdListener ─────────────────────────────────────────────

    @Deprecated("Deprecated in Java")
    override fun onRewardedVideoStarted(ad: MaxAd?) {
        // This is only logged; the reward event is sent from onUserRewarded.
        Napier.d { "PlatformMaxRewardListener onRewardedVideoStarted" }
    }

    @Deprecated("Deprecated in Java")
    override fun onRewardedVideoCompleted(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onRewardedVideoCompleted" }
    }

    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
        Napier.d { "PlatformMaxRewardListener onUserRewarded" }
        vadShow.value?.sendEvent(VideoEventType.VideoPlatformReward, null)
    }

    // ── MaxAdRevenueListener ──────────────────────────────────────────────

    override fun onAdRevenuePaid(ad: MaxAd?) {
        Napier.d { "PlatformMaxRewardListener onAdRevenuePaid" }
        val (network, placement) = MaxPlatform.getNetworkInfo(ad)
        // When ad is null, revenue and precision are passed as null.
        vadShow.value?.reportEnd(
            AdEventData(network, placement, ad?.revenue, ad?.revenuePrecision)
        )
    }
}
