package com.ads

/**
 * A charge result, handed to the callback set by Sdk.chargeSetCallback.
 */
data class ResultType(
    val orderId: String,
    val productId: String,
    val userId: String,
    val productType: Int,
    val amount: Long,
    val price: String?,
)

typealias ChargeResult = ResultType
