/*
 * Completes a successful sign-in. It encodes the uid and hands it to the SdkState pipeline,
 * dispatches display-name and platform-login events, and reports the outcome through the
 * LoginEventHandler. Subclasses override startLogin to begin their own sign-in and then call login
 * with the result.
 */
package com.ads

open class LoginFlow(
    val manager: LoginEventHandler,
    private val callEvent: Int = SdkEvent.Login.ordinal
) {
    companion object {
        private val logger = Logger<LoginFlow>()
    }

    open fun startLogin(interactive: Boolean) = Unit

    fun login(user: LoginResult3, type: String) {
        val uid = UserSession.encode(user.uid)
        logger.d { "handleLoginSuccess,uid=$uid" }
        val pipeline = SdkState.pipeline
        // A true result from tryLogin triggers a DisplayNameUpdate event, which carries the raw
        // uid rather than the encoded one along with the pipeline's current state.
        val accountChanged = pipeline.tryLogin(uid, true, user, type)
        if (accountChanged) {
            EventDispatcher2.dispatch(
                SdkEvent.DisplayNameUpdate.ordinal,
                UpdateManager.DisplayNameUpdateData(
                    user.uid,
                    pipeline.currentState
                )
            )
        }
        logger.d { "send PlatformLogin" }
        EventDispatcher2.dispatch(SdkEvent.PlatformLogin.ordinal, 1)
        // Only the fb channel refreshes its access token after login.
        if (type == Channel.fb.name) {
            TokenRefresher.refreshAccessToken()
        }
        logger.d { "handleLoginSuccess,token=${pipeline.token}" }
        logger.d { "handleLoginSuccess,displayName=${user.displayName}" }
        val finished = SdkState.started.value
        val hasHint = !pipeline.hint.isNullOrEmpty()
        manager.reportLogin(type, pipeline.displayName ?: type, user.isNewUser)
        // Without a hint and once app start has finished, the success is reported by the user info request
        val shouldPlanLoginInfo = !hasHint && finished
        if (!shouldPlanLoginInfo) {
            manager.handleLoginSuccess(callEvent)
        }
        // Registers a dispatcher callback on the result; when it fires, DeviceBinder requests user
        // info for the encoded uid with the delivered hint and the shouldPlanLoginInfo flag.
        user.addHandler(EventDispatcher2.register { _, hint: String?, _ ->
            DeviceBinder(manager, callEvent).requestUserInfo(uid, hint, shouldPlanLoginInfo)
        })
    }

}
