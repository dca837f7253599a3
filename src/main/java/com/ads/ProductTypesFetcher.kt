/*
 * Fetches a map from product id to integer type from the product endpoint and hands it to a
 * callback through EventDispatcher2. The callback is registered first, then the signed POST is
 * sent; its response handler parses the content array and dispatches either the map or null to
 * that registration.
 */
package com.ads

import io.github.aakira.napier.Napier
import kotlinx.serialization.json.JsonObject

class ProductTypesFetcher(val manager: ChargeManager) {

    fun fetchProductTypes(tries: Int, fn: (Map<String, Int>?) -> Unit) {
        // Every path ends in a dispatch to callbackId, which passes null on request error, missing
        // content or an empty map.
        val callbackId = EventDispatcher2.register { _: Int, v: Map<String, Int>?, _: EventHandlerContext -> fn(v) }
        val req = HttpRequest("POST", SdkState.buildUrl("/sdk/api/product"), tries)
        SignedRequest.send(req, emptyMap(), 0) { error, response, _ ->
            if (error != null) {
                EventDispatcher2.dispatch(callbackId, null, true)
                return@send
            }
            val content = response!!.jsonBody.optArray("content")
            if (content == null) {
                ErrorReporter.report(AdException("HandlerProductTypes_fail", "content empty"))
                EventDispatcher2.dispatch(callbackId, null, true)
                return@send
            }
            val types = mutableMapOf<String, Int>()
            for (entry in content) {
                if (entry is JsonObject) {
                    val id = entry.optString("id")
                    // Entries that are not objects, or that lack id or type, are skipped; a
                    // repeated id keeps the last type, so two entries for id a with types 1 then 2
                    // give a=2.
                    val type = entry.optLong("type")?.toInt()
                    if (id != null && type != null) {
                        types[id] = type
                    }
                }
            }
            Napier.i(tag = ProductTypesFetcher::class.simpleName) {
                "request,map1=$types"
            }
            EventDispatcher2.dispatch(callbackId, types.ifEmpty { null }, true)
        }
    }
}
