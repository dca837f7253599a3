/*
 * Loads and shows Google Mobile Ads rewarded ads under the BaseAdLoader contract, reporting each
 * stage of a show to an AdShowSession. fetchAd picks an ad unit id from RemoteConfig, loads the
 * ad, and returns it wrapped in a PendingOffer. presentAd later unwraps that same object, attaches
 * the paid-event and full-screen callbacks, and shows it. The companion holds one lazily created
 * shared instance.
 */
package com.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import io.github.aakira.napier.Napier

class RewardedAdProvider : BaseAdLoader() {
    var loaded: Boolean = false

    override val adType: String
        get() = "\u000f\u0001\u0013\u0016(\u000b\u001f\r"

    /**
     * The live ad unit id is read from RemoteConfig's baseUrl on every access, so it follows
     * config changes.
     */
    override val slotId: String
        get() = RemoteConfig.instance.baseUrl

    override fun isActive(): Boolean = loaded

    override fun fetchAd(callback: (AdResponse?, Throwable?) -> Unit) {
        val remoteConfig = RemoteConfig.instance
        val adUnitId: String
        // With ads enabled, the configured slot is required, and an empty one fails the callback
        // without loading. Otherwise a fixed built-in unit id is used after a warning is logged.
        if (remoteConfig.adsEnabled) {
            adUnitId = slotId
            if (adUnitId.isEmpty()) {
                callback(null, Exception("\u0010\u0011\$Z\u001a0\u000b\u0010,\u001a\u000eM\u0015\u000b0\u0019\u0013$\u0012\r"))
                return
            }
        } else {
            Napier.w(tag = RewardedAdProvider::class.simpleName) {
                "\u0012\u001c\u001b\u0010M\u0016V\u000e\u001e\u0000\u001a\u0019\u0016> \u0015\u001c1:"
            }
            adUnitId = "\u000c\t)W\u00100\u001e\u000f\u0005\u0004\u0015\u0006\u000c\u001d("
        }
        val request = AdRequest.Builder().build()
        RewardedAd.load(
            ActivityProvider.activity,
            adUnitId,
            request,
            object : RewardedAdLoadCallback() {
                // The ad is wrapped together with this provider so that presentAd can cast it
                // back. The callback gets a response with a null error on success, and a null
                // response with an error holding the code and message on failure.
                override fun onAdLoaded(ad: RewardedAd) {
                    callback(PendingOffer(this@RewardedAdProvider, ad), null)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    callback(null, Exception(
                        StringBuilder()
                            .append("\u0006\u00153\u0003\u0007\u001a\u000e\u001f\u0003")
                            .append(error.code)
                            .append("\u000b\u0016\u001b6\u000fNM")
                            .append(error.message)
                            .toString()
                    ))
                }
            }
        )
    }

    override fun presentAd(statement: StatementInfo, ad: AdResponse, session: AdShowSession) {
        // Precondition: ad must be the PendingOffer produced by fetchAd with a RewardedAd payload,
        // or these casts throw ClassCastException.
        val payload = (ad as PendingOffer).payload
        val rewardedAd = payload as RewardedAd
        // Paid events become impressions carrying the AdValue, while clicks and shows are reported
        // with a null value.
        rewardedAd.onPaidEventListener = OnPaidEventListener { value: AdValue ->
            RewardedAdProvider.reportPaidEvent(session, this, value)
        }
        // Both listeners are attached before show is called, so events fired during display reach
        // the session.
        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                session.sendClick(AdValueInfo(this@RewardedAdProvider, null))
            }

            override fun onAdDismissedFullScreenContent() {
                session.scheduleClose()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                session.scheduleError(Exception(
                    StringBuilder()
                        .append("\u0013\u000b612\u0012&\u0006\u000e0L")
                        .append(error.code)
                        .append("\u000b\u0016\u001b6\u000fNM")
                        .append(error.message)
                        .toString()
                ))
            }

            override fun onAdShowedFullScreenContent() {
                session.scheduleShown(AdValueInfo(this@RewardedAdProvider, null))
            }
        }
        // The lambda given to show reports the earned reward. Dismissal, show failure and shown
        // events arrive through the content callback above.
        rewardedAd.show(ActivityProvider.activity) {
            session.scheduleReward()
        }
    }

    companion object {
        private val instanceLazy: Lazy<RewardedAdProvider> = lazy {
            RewardedAdProvider()
        }

        val instance: RewardedAdProvider
            get() = instanceLazy.value

        /**
         * True when baseUrl, the live ad unit id, is non-empty. Unlike fetchAd, it ignores
         * adsEnabled.
         */
        val isConfigured: Boolean
            get() = RemoteConfig.instance.baseUrl.length > 0

        private fun reportPaidEvent(
            session: AdShowSession,
            provider: RewardedAdProvider,
            payload: AdValue
        ) {
            session.sendImpression(AdValueInfo(provider, payload))
        }
    }
}
