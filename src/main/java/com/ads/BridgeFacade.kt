/*
 * Adapts Sdk's callbacks to the plain maps and codes the shell reads. Each method forwards to
 * exactly one Sdk call and drops the message argument of its callback. The pairs dispatchName and
 * ch, and putEntry and pe, forward to the same Sdk call, so a change to one should be mirrored in
 * the other.
 */
package com.ads

/**
 * The game shell's way into the SDK: each call is one of Sdk's public calls, with its results put
 * into the plain maps and codes that the shell reads (Sdk codes: 1 = success). The shell also
 * reaches it under the short names ch, pe and rr.
 */
object BridgeFacade {

    fun addLoadListener(fn: (Int, Map<String, String>?) -> Unit) {
        Sdk.login { code, _, result ->
            fn(code, result?.let {
                // A null login result reaches fn as null, with the code passed on unchanged.
                mapOf("uid" to it.uid, "token" to it.token, "nickname" to it.nickname, "headUrl" to it.headUrl)
            })
        }
    }

    fun release() = Sdk.rewardAdPreload()

    fun fetchBatch(ids: List<String>, fn: (Int, List<Map<String, String>>?) -> Unit) {
        // Each product becomes productId and money, taken from its price; title and description
        // are not passed on.
        Sdk.chargeProducts(ids) { code, _, products ->
            fn(code, products?.map { mapOf("productId" to it.productId, "money" to it.price) })
        }
    }

    fun addMapListener(fn: (Int, Map<String, String>?) -> Unit) {
        Sdk.abtestConfig { code, _, map -> fn(code, map) }
    }

    fun dispatchName(productId: String) = Sdk.charge(productId)

    fun ch(productId: String) = Sdk.charge(productId)

    fun putEntry(event: String, data: Map<String, Any>) = Sdk.pushEvent(event, data)

    fun pe(event: String, data: Map<String, Any>) = Sdk.pushEvent(event, data)

    fun removeListener(pname: String, fn: (Int) -> Unit) {
        Sdk.rewardAdShow(pname) { code, _, _ -> fn(code) }
    }

    fun readStatus(fn: (Map<String, String>?) -> Unit) {
        // Only code 1 together with a result yields a map; any other outcome reaches fn as null,
        // and fn gets no code.
        Sdk.chargeSetCallback { code, _, result ->
            fn(if (code == 1 && result != null) {
                mapOf("productId" to result.productId, "orderSn" to result.orderId)
            } else {
                null
            })
        }
    }

    fun dispatchText(orderSn: String) = Sdk.chargeFinish(orderSn)

    fun clearPending() = Sdk.chargeRecovery()

    /**
     * The review callback ignores all of its arguments.
     */
    fun rr() = Sdk.requestReview { _, _, _ -> }
}
