/*
 * Sends campaign attribution data once to the bind endpoint and reports the outcome on the given
 * event through EventDispatcher2. A flag in MmkvStore records a successful bind, so later calls
 * report success without any request.
 */
package com.ads

internal class SocialBinder {

    fun bindSocial(conv: AfConversionData, event: Int) {
        val store = MmkvStore.getInstance()!!
        if (store.getBoolean(CacheKeys.socialBound)) {
            // Only this path passes the extra true argument, which tells the cached case apart
            // from a fresh success.
            EventDispatcher2.dispatch(event, true, true)
            return
        }
        val campaign = conv.campaign
        val status = conv.sub1
        val id = conv.mediaSource
        // Joins the values with commas, for example "c1,s,m,abc", before encodeText, which needs a
        // current activity.
        val chunk = "$campaign,$status,$id,${SdkState.pipeline.sessionId()}"
        val data = encodeText(chunk)
        val request = HttpRequest("POST", SdkState.buildUrl("/sdk/user/bind"))
        val form = mapOf("data" to data, "type" to 2)
        SignedRequest.send(request, form, 4, true) { error, _, _ ->
            if (error == null) {
                // The flag is set only on success, so a failed bind is tried again on the next
                // call.
                MmkvStore.getInstance()!!.putBoolean(CacheKeys.socialBound, true)
                EventDispatcher2.dispatch(event, true)
            } else {
                EventDispatcher2.dispatch(event, false)
            }
        }
    }

}
