/*
 * Wraps one mediation ad result together with the loader that produced it, and exposes revenue,
 * network name and an age-based expiry check through the AdResponse contract. Revenue is reported
 * only when the ad's precision matches an accepted value, and staleness is the same test as
 * expiry.
 */
package com.ads

import com.applovin.mediation.MaxAd

class AdRevenueInfo(
    private val adUnit: BaseAdLoader,
    private val maxAd: MaxAd
) : AdResponse {

    /**
     * Captured once at construction, and isExpired measures the ad's age from this moment.
     */
    private val createdAt = AppUtils.currentTimeMillis()

    override fun getAdUnitId(): String {
        // Reports the loader's ad type as the id.
        return getAdUnit().getAdType()
    }

    override fun getRevenue(): Double {
        // Revenue is counted only when the precision string equals one of three decoded constants,
        // and any other precision gives 0.0.
        val isValidPrecision =
            maxAd.revenuePrecision == StringDecoder.decode(byteArrayOf(), byteArrayOf()) ||
                    maxAd.revenuePrecision == StringDecoder.decode(byteArrayOf(), byteArrayOf()) ||
                    maxAd.revenuePrecision == StringDecoder.decode(byteArrayOf(), byteArrayOf())

        return if (isValidPrecision) {
            // Scaled by 1000, so a revenue of 0.0025 gives 2.5.
            maxAd.revenue * 1000
        } else {
            0.0
        }
    }

    override fun getAdUnit(): BaseAdLoader {
        return adUnit
    }

    override fun getNetworkName(): String {
        return maxAd.networkName
    }

    override fun onRevenueReported(revenue: Double, currency: String) {

    }

    override fun onRevenueRecorded(revenue: Double, currency: String) {

    }

    fun getMaxAd(): MaxAd {
        return maxAd
    }

    // An ad counts as expired 20 minutes after it was created
    override fun isExpired(currentTime: Long): Boolean {
        // The boundary is inclusive: created at 1,000,000 and checked at 2,200,000 gives true.
        return createdAt + 1_200_000L <= currentTime
    }

    override fun isStale(currentTime: Long): Boolean {
        return isExpired(currentTime)
    }
}
