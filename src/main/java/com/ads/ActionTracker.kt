/*
 * Handles a sign-in: track keys the account by email and applies it to SdkState.prefs, posting an
 * account update only when that call reports a change, then posts login status and saves the
 * session. State is published at once when an auth token is stored or the SDK is not ready;
 * otherwise shouldEmit stays true and goes to SessionManager3, started once credentials resolve on
 * the dispatcher queue.
 */
package com.ads

open class ActionTracker(
    val store: SessionManager,
    private val source: Int = EventType.LOGIN.ordinal
) {
    companion object {
        private val LOGGER = Logger(ActionTracker::class)
    }

    /**
     * No-op hook for subclasses to override.
     */
    open fun emitStateChange(hasUser: Boolean) {}

    fun track(account: AuthUser, token: String) {
        val key = AuthState.keyFor(account.email)
        LOGGER.log { _configN(byteArrayOf(), byteArrayOf()) + key }

        if (SdkState.prefs.applyAccount(key, true, account, token)) {
            CallDispatcher.postWithFlag(
                EventType.ACCOUNT_UPDATED.ordinal,
                Request2(account.email, SdkState.prefs.toAccountInfo())
            )
        }
        LOGGER.log { _configN(byteArrayOf(), byteArrayOf()) }
        CallDispatcher.postWithFlag(EventType.LOGIN_STATUS.ordinal, 1)
        signOutOnMismatch()
        if (token == _configN(byteArrayOf(), byteArrayOf(10))) {
            refreshTokenIfNeeded()
        }

        LOGGER.log { _configN(byteArrayOf(), byteArrayOf()) + SdkState.prefs.accountKey }
        LOGGER.log { _configN(byteArrayOf(), byteArrayOf()) + account.displayName }

        val ready = SdkState.ready.value
        val hasAuth = !SdkState.prefs.authToken.isNullOrEmpty()
        // The stored nickname wins; the token is the fallback name.
        val name = SdkState.prefs.nickname ?: token
        store.saveSession(token, name, account.isNewUser())

        // state is published right away unless the SDK is ready and no auth token is stored yet
        var shouldEmit = true
        if (hasAuth || !ready) {
            store.publishState(source)
            shouldEmit = false
        }

        // Runs after credentials resolve, reusing the key and source computed above.
        account.resolveCredentials(CallDispatcher.queue.post { _, response, _ ->
            SessionManager3(store, source).start(key, response, shouldEmit)
        })
    }

}
