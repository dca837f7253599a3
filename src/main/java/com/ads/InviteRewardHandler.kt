package com.ads

class InviteRewardHandler {

    fun rewardInvite(event: Int) {
        val prefs = MmkvStore.getInstance()!!
        val alreadyRewarded = prefs.getBoolean("social_invite_rewarded")
        // Once rewarded, success is reported right away and no request is sent.
        if (alreadyRewarded) {
            EventDispatcher2.dispatch(event, true, true)
        } else {
            val requestParam = "/sdk/user/validInvite"
            
            
            SignedRequest.send(
                HttpRequest("POST", SdkState.buildUrl( requestParam)),
                mapOf("data" to encodeText(SdkState.settings.deviceId)),
                4,
                true,
                { error, _, _ ->
                    if (error == null) {
                        // The flag is set only on a non-null response, so a failed request is
                        // retried on the next call.
                        MmkvStore.getInstance()!!.putBoolean("social_invite_rewarded", true)
                        EventDispatcher2.dispatch(event, true)
                    } else {
                        EventDispatcher2.dispatch(event, false)
                    }
                }
            )
        }
    }
}
