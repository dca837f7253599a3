/*
 * Turns AppLovin MAX interstitial callbacks into events on two shared AdHolder slots: load results
 * go to loadCallback, while click, display, close and revenue go to showCallback. Final callbacks
 * (load success or failure, display failure, hidden) take the holder out with getAndSet(null), so
 * each delivers once and later callbacks find the slot empty. Click, displayed and revenue read
 * the slot without clearing it. Network and placement for each report come from
 * MaxPlatform.getNetworkInfo.
 */
package com.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicRef

class PlatformMaxInterListener(val loadCallback: AtomicRef<AdHolder?>, val showCallback: AtomicRef<AdHolder?>) :
    MaxAdListener,
    MaxAdRevenueListener {

    override fun onAdClicked(maxAd: MaxAd?) {
        Napier.d {
            "PlatformMaxInterListener onAdClicked"
        }
        // A click reports through reportStart and leaves the show slot set.
        val (network, placement) = MaxPlatform.getNetworkInfo(maxAd)
        showCallback.value?.reportStart(
            AdEventData(
                network,
                placement
            )
        )
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        Napier.d {
            "PlatformMaxInterListener onAdDisplayFailed"
        }
        // Clears the slot, so a later hidden callback for the same show sends nothing.
        showCallback.getAndSet(null)?.sendEvent(
            VideoEventType.VideoPlatformShowError,
            (Exception("code=${error?.code},msg=${error?.message}"))
        )
    }

    override fun onAdDisplayed(maxAd: MaxAd?) {
        Napier.d {
            "PlatformMaxInterListener onAdDisplayed"
        }
        val (network, placement) = MaxPlatform.getNetworkInfo(maxAd)
        showCallback.value?.sendEvent(
            VideoEventType.VideoPlatformShow,
            AdEventData(
                network,
                placement
            )
        )
    }

    override fun onAdHidden(maxAd: MaxAd?) {
        Napier.d {
            "PlatformMaxInterListener onAdHidden"
        }
        showCallback.getAndSet(null)?.sendEvent(VideoEventType.VideoPlatformClose, null)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        Napier.d {
            "PlatformMaxInterListener onAdLoaded"
        }
        loadCallback.getAndSet(null)?.sendEvent(
            VideoEventType.VideoPlatformLoadError,
            Exception("code=${error?.code},msg=${error?.message}")
        )
    }

    override fun onAdLoaded(maxAd: MaxAd?) {
        Napier.d {
            "PlatformMaxInterListener onAdLoaded"
        }
        loadCallback.getAndSet(null)?.sendEvent(VideoEventType.VideoPlatformLoad, true)
    }

    /**
     * Reports revenue and its precision through reportEnd on the show holder, leaving the slot
     * set.
     */
    override fun onAdRevenuePaid(maxAd: MaxAd?) {
        val (network, placement) = MaxPlatform.getNetworkInfo(maxAd)
        showCallback.value?.reportEnd(
            AdEventData(
                network,
                placement,
                maxAd?.revenue,
                maxAd?.revenuePrecision
            )
        )
    }
}
