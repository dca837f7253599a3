/*
 * Routes the link, confirm-link and unlink events to handlers and answers each request through
 * Reporter.postReply, keyed by the caller's originState. Linking checks the provider name, answers
 * at once when that provider is already linked, and otherwise needs a session before it asks
 * cacheController to link. A link result of 2 is kept in pendingPair. handleConfirmLink reads
 * pendingPair once: declining clears that provider, and accepting signs in with the kept data.
 * Unlinking needs a current session and a known provider name.
 */
package com.ads

import kotlin.Pair

internal class CommandHandler(
    private val backend: SessionManager,
) {
    // Provider and data of a link that waits for confirmation in handleConfirmLink
    private var pendingPair: Pair<ProviderType, Any?>? = null

    fun registerCommands(entries: MutableList<ListEntry<*, *>>) {
        // Each entry is keyed by the enum ordinal of its event, and all three pass handleStatus as
        // the second function.
        entries += ConditionalEntry(EventType.LINK_PROVIDER.ordinal, ::handleLink, ::handleStatus)
        entries += ConditionalEntry(EventType.CONFIRM_LINK.ordinal, ::handleConfirmLink, ::handleStatus)
        entries += ConditionalEntry(EventType.UNLINK_PROVIDER.ordinal, ::handleUnlink, ::handleStatus)
    }

    // Result code 1: linked, 2: needs confirmation, anything else: failed
    private fun registerLinkCallback(originState: Int, providerType: ProviderType, state: EventHandlerContext) =
        state.callbacks.register { _: Int, linkResult: Pair<Int, Any?>, _: EventHandlerContext ->
            when (linkResult.first) {
                // Success replies 1 at once. A REFRESHABLE provider then also runs
                // refreshTokenIfNeeded before the optional profile update.
                1 -> {
                    Reporter.postReply(originState, 1, Reply.replyBoolean.ordinal)
                    if (providerType == ProviderType.REFRESHABLE) refreshTokenIfNeeded()

                    // Only fill in the user when no username is known yet but a profile photo is
                    val prefs = AppGraph.prefs
                    // For example, a null username with a photo URL set leads to a userInfo
                    // lookup, while a username of "bob" skips the update.
                    if (prefs.username.isNullOrEmpty() && !prefs.profilePhotoUrl.isNullOrEmpty()) {
                        val userInfo = AuthRepository.current()?.userInfo(providerType)
                        if (userInfo == null) {
                            logger.warn { StringDecoder.decode(byteArrayOf(), byteArrayOf()) }
                        } else {
                            // The first and second parts of userInfo go into LoadParams for an
                            // UPDATE_USER request, and only its result code is logged.
                            Reporter.postRequest(
                                EventType.UPDATE_USER.ordinal,
                                LoadParams(userInfo.first, userInfo.second)
                            ) { o: Int, _: String, _: Any? ->
                                logger.info { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + o }
                            }
                        }
                    }
                }

                2 -> {
                    // This overwrites any earlier pending pair, so only the latest link that needs
                    // confirmation can be confirmed.
                    pendingPair = Pair(providerType, linkResult.second)
                    Reporter.postReply(originState, 2, Reply.confirmationNeeded.ordinal)
                }

                else -> Reporter.postReply(originState, 0, Reply.failureC.ordinal)
            }
        }

    private fun handleLink(
        originState: Int,
        providerName: String,
        state: EventHandlerContext,
    ) {
        // An unknown name fails with replyErrorFL before the linked-provider check or any session
        // check.
        val providerType = ProviderType.fromName(providerName)
        if (providerType == null) {
            Reporter.postReply(originState, 0, Reply.replyErrorFL.ordinal)
            return
        }
        val attached = getLinkedProviders()
        // The match uses the raw providerName string, and an existing link reports success without
        // a call to the backend.
        if (attached.contains(providerName)) {
            logger.debug { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + providerName }
            Reporter.postReply(originState, 1, Reply.replyBoolean.ordinal)
            return
        }
        // The second lambda replies noSession, so startLink is only reached through the first.
        ensureSession(
            { startLink(originState, providerType, state) },
            { Reporter.postReply(originState, 0, Reply.noSession.ordinal) },
        )
    }

    private fun startLink(originState: Int, providerType: ProviderType, state: EventHandlerContext) {
        // The callback is registered first so its id can go with the link request and route the
        // result to registerLinkCallback's lambda.
        val callbackId = registerLinkCallback(originState, providerType, state)
        logger.debug { StringDecoder.decode(byteArrayOf(), byteArrayOf()) }
        backend.cacheController.link(callbackId, providerType)
    }

    private fun handleConfirmLink(
        originState: Int,
        confirmState: Boolean,
        state: EventHandlerContext,
    ) {
        // Confirming with no pending link logs a warning and reports failureC.
        val (providerType, result) = pendingPair ?: run {
            logger.warn { StringDecoder.decode(byteArrayOf(), byteArrayOf()) }
            Reporter.postReply(originState, 0, Reply.failureC.ordinal)
            return
        }
        // Clearing before either branch makes a repeated confirm fail instead of reusing the same
        // credential.
        pendingPair = null
        if (!confirmState) {
            // Declining drops the provider's cached data and still reports success.
            backend.cacheController.clearProvider(providerType)
            Reporter.postReply(originState, 1, Reply.replyBoolean.ordinal)
            return
        }
        val callbackId = state.callbacks.register { _: Int, signInResult: Pair<Int, UserSession>, _: EventHandlerContext ->
            logger.info { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + signInResult.first }
            // Only code 1 counts as signed in: backend state is cleared before ActionTracker
            // records the new session under the provider's name.
            if (signInResult.first == 1) {
                backend.clearState()
                ActionTracker(backend, originState).track(signInResult.second, providerType.name)
            } else Reporter.postReply(originState, 0, Reply.failureC.ordinal)
        }
        // The data kept from the link result is passed on as the credential.
        backend.cacheController.signInWithCredential(callbackId, providerType, result)
    }

    private fun registerUnlinkCallback(originState: Int, state: EventHandlerContext) =
        state.callbacks.register { _: Int, success: Boolean, _: EventHandlerContext ->
            if (success) {
                Reporter.postReply(originState, 1, Reply.replyBoolean.ordinal)
            } else {
                Reporter.postReply(originState, 0, Reply.failureC.ordinal)
            }
        }

    private fun handleUnlink(
        originState: Int,
        providerName: String,
        state: EventHandlerContext,
    ) {
        // Here the session is checked before the name, so a bad name with no session reports
        // noSession rather than replyErrorFL.
        val session = AuthRepository.current()
        if (session == null) {
            Reporter.postReply(originState, 0, Reply.noSession.ordinal)
            return
        }
        val providerType = ProviderType.fromName(providerName)
        if (providerType == null) {
            Reporter.postReply(originState, 0, Reply.replyErrorFL.ordinal)
            return
        }
        session.unlink(providerType, registerUnlinkCallback(originState, state))
    }

    companion object {
        private val logger = TaggedLogger(SessionManager::class)
    }
}
