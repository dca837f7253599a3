/*
 * Links a third-party sign-in channel to the signed-in account through three event handlers, each
 * wrapped with LogoutGuard::trackLogin. callLink checks the channel name and skips providers
 * already linked, then doLink starts the link and handles its result on the event queue. A result
 * code of 2 stores the channel and payload in pendingLink and reports LinkAlready. The next
 * callLinkSwitch uses that stored state once: declining unlinks the channel, and accepting
 * completes the link and logs in through LoginFlow. callUnlink removes a channel through the
 * current user info.
 */
package com.ads

class AccountLinker(private val manager: LoginEventHandler) {
    companion object {
        private val linkLogger = Logger(LoginEventHandler::class)
    }

    /**
     * Only doLink sets this, on result code 2, and callLinkSwitch reads and clears it, so a switch
     * has to follow such a result.
     */
    private var pendingLink: kotlin.Pair<Channel, Any>? = null

    fun registerHandlers(eventHandlers: MutableList<EventStep<*, *>>) {
        // Handlers are keyed by the SdkEvent ordinal, and the same method reference serves every
        // later request of that event.
        eventHandlers += HookedEventHandler(SdkEvent.Link.ordinal, this::callLink, LogoutGuard::trackLogin)
        eventHandlers += HookedEventHandler(SdkEvent.LinkSwitch.ordinal, this::callLinkSwitch, LogoutGuard::trackLogin)
        eventHandlers += HookedEventHandler(SdkEvent.Unlink.ordinal, this::callUnlink, LogoutGuard::trackLogin)
    }

    fun doLink(mark: Int, channel: Channel, handlerContext: EventHandlerContext) {
        // Link result codes: 1 is success, 2 is a channel already owned by another account, and
        // any other code is failure; the dispatched codes are 1, 2 and 0 to match.
        val callback = handlerContext.eventQueue.register { _: Int, result: kotlin.Pair<Int, Any?>, _: EventHandlerContext ->
            when (result.first) {
                1 -> {
                    EventDispatcher2.dispatchResult(mark, 1, ResultText.Success.ordinal)

                    // Only the fb channel refreshes its access token after a successful link.
                    if (channel == Channel.fb) {
                        TokenRefresher.refreshAccessToken()
                    }

                    // Only push name/photo when the account has an id but no name yet
                    if (SdkState.pipeline.userName.isNullOrEmpty() && !SdkState.pipeline.userId.isNullOrEmpty()) {
                        // Null when there is no user info or no profile for this channel, in which
                        // case the update is skipped with a warning.
                        val name = AuthController.getUserInfo()?.getProviderProfile(channel)
                        if (name == null) {
                            linkLogger.warn { "doLink updateUser name/photo, but providerInfo null" }
                        } else {
                            val userInfo = UserProfile(name.first, name.second)
                            EventDispatcher2.request(SdkEvent.UpdateUser.ordinal, userInfo) { code: Int, _: String, _: Any? ->
                                linkLogger.debug { "doLink updateUser ret=$code" }
                            }
                        }
                    }
                }

                2 -> {
                    // A later code 2 replaces any earlier pending link, and the !! throws if code
                    // 2 comes with a null payload.
                    pendingLink = Pair(channel, result.second!!)
                    EventDispatcher2.dispatchResult(mark, 2, ResultText.LinkAlready.ordinal)
                }

                else -> {
                    EventDispatcher2.dispatchResult(mark, 0, ResultText.Fail.ordinal)
                }
            }
        }

        linkLogger.info { "go link" }

        // The callback is registered before the link starts, so the result is always delivered
        // through the event queue.
        manager.authManager.linkThirdPartyWithLogging(callback, channel)
    }

    fun callLink(mark: Int, name: String, handlerContext: EventHandlerContext) {
        val channel = Channel.parse(name) ?: run {
            EventDispatcher2.dispatchResult(mark, 0, ResultText.LinkTypeInValid.ordinal)
            return
        }

        // The raw name string is checked against the linked providers, and a match reports success
        // without starting a new link.
        if (name in getLinkedProviders()) {
            linkLogger.info { "linked already-$name" }
            EventDispatcher2.dispatchResult(mark, 1, ResultText.Success.ordinal)
            return
        }

        // Only exceptions thrown while doLink runs are turned into NotReady.
        runCatching {
            doLink(mark, channel, handlerContext)
        }.onFailure {
            EventDispatcher2.dispatchResult(mark, 0, ResultText.NotReady.ordinal)
        }
    }

    fun callLinkSwitch(mark: Int, switch: Boolean, handlerContext: EventHandlerContext) {
        val state = pendingLink
        // Clearing before any check means a repeated switch call finds null and reports Fail.
        pendingLink = null

        if (state == null) {
            linkLogger.warn { "callLinkSwitch, linkState null" }
            EventDispatcher2.dispatchResult(mark, 0, ResultText.Fail.ordinal)
            return
        }

        if (!switch) {
            // Declining unlinks the stored channel and reports success right away, without waiting
            // for the unlink to finish.
            manager.authManager.unlinkThirdParty(state.first)
            EventDispatcher2.dispatchResult(mark, 1, ResultText.Success.ordinal)
            return
        }

        val callback = handlerContext.eventQueue.register { _: Int, result: kotlin.Pair<Int, LoginResult3?>, _: EventHandlerContext ->
                linkLogger.debug { "callLinkSwitch, data1=${result.first}" }
                if (result.first == 1) {
                    // Firebase is now signed in as the switched account: the previous user's session
                    // is cleared before logging in with its result. The !! requires a non-null result.
                    SdkState.pipeline.clear()
                    val linkTask = LoginFlow(manager, mark)
                    // The channel's enum name is passed to LoginFlow as the provider name.
                    linkTask.login(result.second!!, state.first.name)
                } else {
                    EventDispatcher2.dispatchResult(mark, 0, ResultText.Fail.ordinal)
                }
            }

        // The payload stored from the code-2 result completes the link for the stored channel.
        manager.authManager.completeThirdPartyLink(callback, state.first, state.second)
    }

    fun callUnlink(mark: Int, name: String, handlerContext: EventHandlerContext) {
        // User info is checked before the channel name, so a signed-out call reports NotReady even
        // when the name is invalid.
        val authManager = AuthController.getUserInfo() ?: run {
            EventDispatcher2.dispatchResult(mark, 0, ResultText.NotReady.ordinal)
            return
        }

        val channel = Channel.parse(name) ?: run {
            EventDispatcher2.dispatchResult(mark, 0, ResultText.LinkTypeInValid.ordinal)
            return
        }

        val callback = handlerContext.eventQueue.register { _: Int, yes: Boolean, _: EventHandlerContext ->
            if (yes) {
                EventDispatcher2.dispatchResult(mark, 1, ResultText.Success.ordinal)
            } else {
                EventDispatcher2.dispatchResult(mark, 0, ResultText.Fail.ordinal)
            }
        }

        authManager.unlink(channel, callback)
    }
}
