/*
 * Finishes a Play Billing purchase and describes it as a request payload. The overridden
 * Transaction properties expose purchase fields, toParams turns them into a key/value map, and
 * execute either acknowledges or consumes the purchase depending on stateRef's value. Billing
 * replies arrive asynchronously at the companion callbacks. Those callbacks report any non-OK
 * response code through ErrorReporter and do nothing otherwise.
 */
package com.ads

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase

class PurchaseAcknowledgeTask(
    val billingClient: BillingClient,
    val purchase: Purchase,
    val info: LineParts
) : Transaction() {

    companion object {
        /**
         * Reached from the acknowledge listener in execute. A failure report joins the response
         * code, the billing debug message and info.third, so the report can be tied back to its
         * purchase.
         */
        fun onAcknowledged(task: PurchaseAcknowledgeTask, result: BillingResult) {
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                ErrorReporter.report(
                    AdException(
                        StringDecoder.decode(byteArrayOf(), byteArrayOf()),
                        StringDecoder.decode(byteArrayOf(), byteArrayOf()) + 
                        result.responseCode + 
                        StringDecoder.decode(byteArrayOf(), byteArrayOf()) + 
                        result.debugMessage + 
                        StringDecoder.decode(byteArrayOf(), byteArrayOf()) + 
                        task.info.third
                    )
                )
            }
        }

        /**
         * Reached from the consume listener; the token it receives is not part of the report.
         */
        fun onConsumed(result: BillingResult, token: String) {
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                ErrorReporter.report(
                    AdException(
                        StringDecoder.decode(byteArrayOf(), byteArrayOf()),
                        StringDecoder.decode(byteArrayOf(), byteArrayOf()) + 
                        result.responseCode + 
                        StringDecoder.decode(byteArrayOf(), byteArrayOf()) + 
                        result.debugMessage
                    )
                )
            }
        }
    }

    override val timestamp: Long
        get() = purchase.purchaseTime

    /**
     * An absent first part becomes an empty string instead of null.
     */
    override val userId: String
        get() = info.first ?: ""

    override val appId: String
        get() = SdkState.settings.appId

    override val defaultToken: String
        get() = purchase.purchaseToken

    /**
     * Only the first product of the purchase is used, so a purchase holding several products is
     * identified by that one alone.
     */
    override val productId: String
        get() = purchase.products[0]

    override val orderId: String
        get() = purchase.orderId

    override fun toParams(products: ProductList): Map<String, Any> {
        // Joins pipeline uid, order id and SDK start time with commas, e.g. uid "u1", order "o9",
        // start 42 gives "u1,o9,42", which is then hashed.
        val infoBlob = "${SdkState.pipeline.uid},${purchase.orderId},${SdkState.startTime}"
        val tokenVal = HashedString(infoBlob)
        
        val packageName = productId
        val productDef = products.loadLocale(packageName)
        
        // Values from info win, and the loadLocale entry is the fallback, with an empty string if
        // neither exists. The pairing is crossed: firstVal takes info.second or productDef.first,
        // while secondVal takes info.first or productDef.second.
        val firstVal = if (!info.second.isNullOrEmpty()) info.second!! else productDef?.first ?: ""
        val secondVal = if (!info.first.isNullOrEmpty()) info.first!! else productDef?.second ?: ""
        
        val payload = mutableMapOf<String, Any>(
            StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) to purchase.purchaseToken,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to purchase.signature,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to packageName,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to tokenVal,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to firstVal,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to secondVal,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to ActivityHolder.currentActivity!!.packageName
        )

        // A null or empty info.third is replaced by a fixed decoded value, so this key is always
        // present in the payload.
        if (info.third.isNullOrEmpty()) {
            payload[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = StringDecoder.decode(byteArrayOf(), byteArrayOf())
        } else {
            payload[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = info.third!!
        }

        return payload
    }

    override fun execute() {
        // states 2 and 3 acknowledge the purchase, all others consume it
        when (stateRef.value) {
            // Acknowledging keeps the purchase owned, while consuming lets the same product be
            // bought again.
            2, 3 -> {
                val ackListener = AcknowledgePurchaseResponseListener { res -> onAcknowledged(this, res) }
                val ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                // Returns at once; the result is delivered later to onAcknowledged.
                billingClient.acknowledgePurchase(ackParams, ackListener)
            }
            else -> {
                val consumeListener = ConsumeResponseListener { res, token -> onConsumed(res, token) }
                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.consumeAsync(consumeParams, consumeListener)
            }
        }
    }
}
