package com.ads

class InviteRewardHandler {

    fun rewardInvite(event: Int) {
        val prefs = Prefs.getInstance()!!
        val alreadyRewarded = prefs.getBoolean("social_invite_rewarded")
        // Once rewarded, success is reported right away and no request is sent.
        if (alreadyRewarded) {
            EventDispatcher2.dispatch(event, true, true)
        } else {
            val requestParam = "/sdk/user/validInvite"
            
            
            SignedRequest.send(
                HttpRequest("POST", AppCore.buildUrl( requestParam)),
                mapOf("data" to Codec.encodeText(AppCore.getSettings().deviceId)),
                failPolicy = 4,
                reply = true,
                cb = { resp, code, _ ->  
                    if (resp != null) {
                        // The flag is set only on a non-null response, so a failed request is
                        // retried on the next call.
                        Prefs.shared().putBoolean("social_invite_rewarded", true)
                        EventDispatcher2.dispatch(event, true)
                    } else {
                        EventDispatcher2.dispatch(event, false)
                    }
                }
            )
        }
    }
}
