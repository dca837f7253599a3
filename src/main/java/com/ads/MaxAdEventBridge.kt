/*
 * Implements both MAX listener interfaces so one object can receive a loader's ad and revenue
 * events. The caller owns the two atomic references and must fill them before events arrive.
 * Clicks, shows and revenue only read the session. Display failure and hide remove it.
 */
package com.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicRef

/**
 * Forwards AppLovin MAX callbacks to the pending load callback and the current display session.
 * Load and display results are delivered once: the reference is cleared when it is consumed.
 */
open class MaxAdEventBridge(
    val adSource: BaseAdLoader,
    val loadCallback: AtomicRef<LoadResultCallback?>,
    val displayCallback: AtomicRef<AdShowSession?>,
) : MaxAdListener, MaxAdRevenueListener {

    override fun onAdClicked(ad: MaxAd) {
        Napier.d(message = ClickLogMessage)
        // Reads without clearing, so repeated clicks reach the same session.
        displayCallback.value?.sendClick(MaxAdRevenueInfo(adSource, ad))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError?) {
        Napier.d(message = DisplayFailedLogMessage)
        // getAndSet(null) schedules the error at most once and leaves later display events with
        // nothing to reach.
        displayCallback.getAndSet(null)?.scheduleError(
            Exception(
                "${EncodedStrings.decode(byteArrayOf(), byteArrayOf())}${error?.code}" +
                    "${EncodedStrings.decode(byteArrayOf(), byteArrayOf(10))}${error?.message}",
            ),
        )
    }

    override fun onAdDisplayed(ad: MaxAd) {
        Napier.d(message = DisplayedLogMessage)
        // Keeps the session so later click, revenue and hide events still reach it.
        displayCallback.value?.scheduleShown(MaxAdRevenueInfo(adSource, ad))
    }

    override fun onAdHidden(ad: MaxAd) {
        Napier.d(message = HiddenLogMessage)
        // Hiding ends the session, so late events after close do nothing.
        displayCallback.getAndSet(null)?.scheduleClose()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
        Napier.d(message = LoadFailedLogMessage)
        // Passes a null result with the error. Code and message print as null when error is null.
        loadCallback.getAndSet(null)?.invoke(
            null,
            Exception(
                "${EncodedStrings.decode(byteArrayOf(), byteArrayOf())}${error?.code}" +
                    "${EncodedStrings.decode(byteArrayOf(), byteArrayOf(10))}${error?.message}",
            ),
        )
    }

    override fun onAdLoaded(ad: MaxAd) {
        Napier.d(message = LoadedLogMessage)
        // Logs the load with format, slot and revenue details before the callback is consumed.
        AppGraph.helper.logBasic(
            EncodedStrings.decode(byteArrayOf(), byteArrayOf()),
            mapOf(
                EncodedStrings.decode(byteArrayOf(), byteArrayOf(10)) to adSource.adFormat.typeCode(),
                EncodedStrings.decode(byteArrayOf(), byteArrayOf()) to adSource.slotId,
                EncodedStrings.decode(byteArrayOf(), byteArrayOf()) to EncodedStrings.decode(byteArrayOf(), byteArrayOf()),
                EncodedStrings.decode(byteArrayOf(), byteArrayOf()) to mapOf(
                    EncodedStrings.decode(byteArrayOf(), byteArrayOf()) to ad.revenue,
                    EncodedStrings.decode(byteArrayOf(), byteArrayOf()) to ad.revenuePrecision,
                    EncodedStrings.decode(byteArrayOf(), byteArrayOf()) to ad.networkName,
                ),
            ),
        )
        // Success is delivered as AdRevenueInfo, while display events use MaxAdRevenueInfo.
        loadCallback.getAndSet(null)?.invoke(AdRevenueInfo(adSource, ad), null)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        // Reports revenue as an impression, leaving the session in place.
        displayCallback.value?.sendImpression(MaxAdRevenueInfo(adSource, ad))
    }
}
