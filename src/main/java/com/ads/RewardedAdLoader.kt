package com.ads

import com.applovin.mediation.ads.MaxRewardedAd
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class RewardedAdLoader : BaseAdLoader() {
    private val tag = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private val slotId = AppGraph.getSettings().rewardedAdUnitId()
    var rewardedAd: MaxRewardedAd? = null
    private val callbackRef = atomic<((AdResponse?, Throwable?) -> Unit)?>(null)
    private val resultRef = atomic<AdShowSession?>(null)

    companion object {
        private val lazyInstance = lazy { RewardedAdLoader() }

        fun get(): RewardedAdLoader = lazyInstance.value
    }

    override fun getAdType(): String = tag

    override fun getSlotId(): String = slotId

    override fun fetchAd(function: (AdResponse?, Throwable?) -> Unit) {
        if (slotId.isEmpty()) {
            function(null, Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10))))
            return
        }
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(slotId, ActivityProvider.getActivity())
            val listener = RewardedAdListener(this, callbackRef, resultRef)
            rewardedAd!!.setRevenueListener(listener)
            rewardedAd!!.setListener(listener)
        }
        callbackRef.value = function
        rewardedAd!!.loadAd()
    }

    override fun presentAd(statement: StatementInfo, ad: AdResponse, session: AdShowSession) {
        if (rewardedAd == null || rewardedAd!!.isReady.not()) {
            session.scheduleError(Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf())))
        } else {
            resultRef.value = session
            rewardedAd!!.showAd(session.eventName, statement.describe())
        }
    }
}
