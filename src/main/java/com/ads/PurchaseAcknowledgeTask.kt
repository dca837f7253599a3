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
) : BaseSession(persist = false) {

    companion object {
        fun onAcknowledged(task: PurchaseAcknowledgeTask, result: BillingResult) {
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                AdLogger.instance.logError(
                    ProtocolException(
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

        fun onConsumed(result: BillingResult, token: String) {
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                AdLogger.instance.logError(
                    ProtocolException(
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

    override val tag: String?
        get() {
            if (!isConnected) return null
            val time = purchase.purchaseTime
            return if (time > 0L) time.toString() else null
        }

    override val endpoint: String?
        get() {
            val third = info.third
            return if (!third.isNullOrEmpty() && third.length > 2) {
                third.substring(0, 2)
            } else {
                val fourth = info.fourth
                if (!fourth.isNullOrEmpty()) {
                    fourth
                } else {
                    AppGraph.prefs.regionCode() ?: AppGraph.settings.suffix
                }
            }
        }

    override val key: String?
        get() = info.third

    override val name: String
        get() = purchase.products[0]

    override val version: String
        get() = purchase.orderId

    override fun buildParams(t: MappingCache): Map<String, Any> {
        val infoBlob = "${AppGraph.prefs.userId()},${purchase.orderId},${AppGraph.logger.sessionId}"
        val tokenVal = Token2(infoBlob)
        
        val packageName = name
        val productDef = t.loadPair(packageName)
        
        val firstVal = if (!info.second.isNullOrEmpty()) info.second else productDef?.first ?: ""
        val secondVal = if (!info.first.isNullOrEmpty()) info.first else productDef?.second ?: ""
        
        val payload = mutableMapOf<String, Any>(
            StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) to purchase.purchaseToken,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to purchase.signature,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to packageName,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to tokenVal,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to firstVal,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to secondVal,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to ActivityProvider.activity.packageName
        )

        if (info.third.isNullOrEmpty()) {
            payload[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = StringDecoder.decode(byteArrayOf(), byteArrayOf())
        } else {
            payload[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = info.third!!
        }

        return payload
    }

    override fun onClose() {
        // states 2 and 3 acknowledge the purchase, all others consume it
        when (state.value) {
            2, 3 -> {
                val ackListener = AcknowledgePurchaseResponseListener { res -> onAcknowledged(this, res) }
                val ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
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
