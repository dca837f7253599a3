package com.ads

/**
 * Launches the store's purchase flow for a charge (ChargeManager.callCharge). The product is described by the store
 * first; the flow's outcome comes back as purchase updates (BillingManager's listener), which answer the Charge call.
 */
class SdkHelperHolder(private val manager: ChargeManager) {

    fun charge(options: ChargeOptions) {
        val callback = EventDispatcher2.register { _: Int, products: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            val product = products?.get(options.productId)
            if (product == null) {
                EventDispatcher2.dispatchResult(SdkEvent.Charge.ordinal, 0, ResultText.ChargeProductError.ordinal)
            } else {
                manager.getChargeStore().launchPurchaseFlow(product, SdkState.pipeline.uid)
            }
        }
        manager.getChargeStore().queryProducts(listOf(options.productId), callback)
    }
}
