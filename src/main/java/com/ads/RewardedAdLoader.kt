/*
 * Loads and shows AppLovin MAX rewarded ads for one ad unit through a single shared loader. On the
 * first fetch, it creates the MaxRewardedAd and its listener and gives them atomic references to
 * the pending load callback and the active show session.
 */
package com.ads

import com.applovin.mediation.ads.MaxRewardedAd
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class RewardedAdLoader : BaseAdLoader() {
    private val tag = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private val slotId = AppGraph.getSettings().rewardedAdUnitId()
    var rewardedAd: MaxRewardedAd? = null
    private val callbackRef = atomic<((AdResponse?, Throwable?) -> Unit)?>(null)
    private val sessionRef = atomic<AdShowSession?>(null)

    companion object {
        private val lazyInstance = lazy { RewardedAdLoader() }

        fun get(): RewardedAdLoader = lazyInstance.value
    }

    override fun getAdType(): String = tag

    override fun getSlotId(): String = slotId

    override fun fetchAd(callback: (AdResponse?, Throwable?) -> Unit) {
        // An empty ad unit id fails the fetch at once, before any ad is created.
        if (slotId.isEmpty()) {
            callback(null, Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10))))
            return
        }
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(slotId, ActivityProvider.getActivity())
            val listener = RewardedAdListener(this, callbackRef, sessionRef)
            rewardedAd!!.setRevenueListener(listener)
            rewardedAd!!.setListener(listener)
        }
        // Stored before loadAd so the listener reports to this caller; a later fetch replaces the
        // callback of any load still pending.
        callbackRef.value = callback
        rewardedAd!!.loadAd()
    }

    override fun presentAd(statement: StatementInfo, ad: AdResponse, session: AdShowSession) {
        // Showing is refused through the session when nothing was fetched or the loaded ad is not
        // ready.
        if (rewardedAd == null || rewardedAd!!.isReady.not()) {
            session.scheduleError(Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf())))
        } else {
            sessionRef.value = session
            rewardedAd!!.showAd(session.eventName, statement.describe())
        }
    }
}
