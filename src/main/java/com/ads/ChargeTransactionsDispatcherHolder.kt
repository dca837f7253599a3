/*
 * Sends every transaction to the verify endpoint at once, with the token flag. Two atomic
 * counters, shared by all the callbacks, track how many answers are still outstanding and how many
 * purchases were granted. Whichever callback finishes last, in any arrival order, answers
 * callEvent.
 */
package com.ads

import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject

/**
 * Hands the store's purchases to the SDK server's check and turns each one the server accepts into a charge result
 * (ChargeNotifyManager.onChargeResult). A purchase the server refuses, such as an unpaid one, is not granted.
 * The call that asked for the purchases (callEvent) is answered once all are checked.
 */
class ChargeTransactionsDispatcherHolder(private val manager: ChargeManager) {

    data class ChargeResult(val orderSn: String, val ext: String?, val productType: Int, val amount: Number?, val price: String?)

    fun dispatch(trans: List<Transaction>, callEvent: Int?) {
        /**
         * An empty list sends no request, so remaining is never decremented and callEvent is never
         * answered.
         */
        val remaining = atomic(trans.size)
        val granted = atomic(0)
        trans.forEach { tran ->
            val data = mapOf("product_id" to tran.productId, "order_id" to tran.orderId, "purchase_token" to tran.defaultToken)
            SignedRequest.send(HttpRequest("POST", SdkState.buildDefaultUrl("/sdk/api/verifyPurchase")), data, SignedRequest.FLAG_TOKEN) { e, m, _ ->
                val content = if (e == null) m?.jsonBody?.get("content") as? JsonObject else null
                // An order_sn marks acceptance. A failed request, missing content or a missing
                // order_sn all count as refused.
                val orderSn = content?.optString("order_sn")
                if (orderSn == null) {
                    logger.w { "purchase not accepted,product=${tran.productId},order=${tran.orderId}" }
                } else {
                    granted.incrementAndGet()
                    // When the answer has no product_type, the value defaults to 0.
                    val result = ChargeResult(orderSn, content.optString("product_id"), content.optLong("product_type")?.toInt() ?: 0,
                        content.optLong("amount"), content.optString("price"))
                    manager.getNonConsumableStore().onChargeResult(tran, result)
                }
                // For example, with three purchases of which one is accepted, the third callback
                // to arrive brings remaining to 0; granted is 1, so success is reported. With none
                // accepted, ChargeOrderFail is reported instead. A null callEvent skips the answer
                // entirely.
                if (remaining.decrementAndGet() == 0 && callEvent != null) {
                    if (granted.value > 0) {
                        EventDispatcher2.dispatchResult(callEvent, 1, ResultText.Success.ordinal)
                    } else {
                        EventDispatcher2.dispatchResult(callEvent, 0, ResultText.ChargeOrderFail.ordinal)
                    }
                }
            }
        }
    }

    companion object {
        private val logger = Logger(ChargeTransactionsDispatcherHolder::class)
    }
}
