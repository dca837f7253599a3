package com.ads

/**
 * What a network reports of one ad: the network (platform) and the unit or placement that filled it
 * (unionId); a revenue report adds its amount, precision and currency.
 */
data class AdEventData(
    val platform: String,
    val unionId: String,
    val cost: Double? = null,
    val accuracyType: String? = null,
    val currencyCode: String? = null,
)
