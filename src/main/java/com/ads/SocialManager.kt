package com.ads

/**
 * The handlers of Sdk's social calls, over the files that do their work: socialFrom answers the
 * install's source (the AppsFlyer conversion) once SocialBinder has bound it to the user,
 * socialInvite shares the invite link through ShareDialogHelper, socialInviteReward asks
 * InviteRewardHandler, socialInviteCount asks the SDK server (/sdk/user/inviteCount) how many users came through
 * this user's invites.
 */
class SocialManager : AdRegistry {

    override fun getAdapters(): List<EventStep<*, *>> = listOf(
        CallbackHandler(SdkEvent.SocialFrom.ordinal, ::callFrom).requireStates(SdkEvent.Login.ordinal),
        CallbackHandler(SdkEvent.SocialInvite.ordinal, ::callInvite).requireStates(SdkEvent.Login.ordinal),
        CallbackHandler(SdkEvent.SocialInviteReward.ordinal, ::callInviteReward).requireStates(SdkEvent.Login.ordinal),
        CallbackHandler(SdkEvent.SocialInviteCount.ordinal, ::callInviteCount).requireStates(SdkEvent.Login.ordinal),
    )

    override fun getTypedListeners(): List<EventObserver<*>> = emptyList()

    private fun callFrom(event: Int, data: Unit, context: EventHandlerContext) {
        EventDispatcher2.fetch(SdkEvent.AFConversion.ordinal) { code, _, conv: AfConversionData? ->
            if (code != 1 || conv == null) return@fetch reply(event, false)
            val id = context.eventQueue.register { _, bound: Boolean, _ ->
                reply(event, bound, SocialResult(conv.mediaSource, conv.campaign, conv.sub1))
            }
            SocialBinder().bindSocial(conv, id)
        }
    }

    private fun callInvite(event: Int, info: ChannelInfo, context: EventHandlerContext) {
        if (info.type != Channel.fb.name) {
            return EventDispatcher2.dispatch(event, 0, ResultText.LinkTypeInValid.ordinal)
        }
        ShareDialogHelper().shareLink(info.name, info.ext ?: "") { shared -> reply(event, shared) }
    }

    private fun callInviteReward(event: Int, data: Unit, context: EventHandlerContext) {
        InviteRewardHandler().rewardInvite(context.eventQueue.register { _, rewarded: Boolean, _ ->
            reply(event, rewarded)
        })
    }

    /** The users bound through this user's invites, of the invite [name] when one is given. */
    private fun callInviteCount(event: Int, name: String?, context: EventHandlerContext) {
        val request = HttpRequest("POST", SdkState.buildUrl("/sdk/user/inviteCount"))
        SignedRequest.send(request, mapOf("name" to (name ?: "")), SignedRequest.FLAG_TOKEN) { error, response, _ ->
            val content = if (error == null) response?.jsonBody?.let { getJsonObject(it, "content") } else null
            val count = content?.let { getLong(it, "count") }
            reply(event, count != null, count?.toInt())
        }
    }

    private fun reply(event: Int, ok: Boolean, data: Any? = null) {
        if (ok) {
            EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal, data)
        } else {
            EventDispatcher2.dispatch(event, 0, ResultText.Fail.ordinal)
        }
    }
}
