/*
 * Decides whether a device's invite counts as rewarded: a stored flag short-circuits to a success
 * dispatch, otherwise a signed POST with the encoded device id decides, and the outcome is
 * dispatched on the given event.
 */
package com.ads

class InviteRewardHandler {

    fun rewardInvite(event: Int) {
        val prefs = MmkvStore.getInstance()!!
        val alreadyRewarded = prefs.getBoolean(CacheKeys.socialInviteRewarded)
        if (alreadyRewarded) {
            EventDispatcher2.dispatch(event, true, true)
        } else {
            SignedRequest.send(
                HttpRequest("POST", SdkState.buildUrl("/sdk/user/validInvite")),
                mapOf("data" to encodeText(SdkState.settings.deviceId)),
                4,
                true,
                { error, _, _ ->
                    if (error == null) {
                        // Storing the flag first makes later calls skip the request.
                        MmkvStore.getInstance()!!.putBoolean(CacheKeys.socialInviteRewarded, true)
                        EventDispatcher2.dispatch(event, true)
                    } else {
                        EventDispatcher2.dispatch(event, false)
                    }
                }
            )
        }
    }
}
