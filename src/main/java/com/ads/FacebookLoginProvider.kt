/*
 * Signs a user in through the Facebook SDK and turns the resulting AccessToken into T with the
 * caller's convert function. A current token that has not expired is returned at once. Otherwise
 * the finish callback is parked in a shared atomic slot and the Facebook login screen is started.
 * One adapter, registered with LoginManager when the slot is first read, takes the parked callback
 * out and calls it on success, cancel or error. The slot holds a single callback, so a second
 * signIn before the first completes replaces the first.
 */
package com.ads

import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class FacebookLoginProvider<T>(private val convert: (AccessToken) -> T) : LoginProvider<T> {
    companion object CallbackHolder {
        private val logger = Logger(FacebookLoginProvider::class)
        /**
         * Registration sits inside the lazy block, so it happens only on first access and only
         * once per process.
         */
        private val pendingCallback = lazy {
            LoginManager.getInstance().registerCallback(CallbackManagerHolder.getCallbackManager(), FacebookCallbackAdapter())
            atomic<((AccessToken?, Throwable?) -> Unit)?>(null)
        }

        val pendingCallbackRef: AtomicRef<((AccessToken?, Throwable?) -> Unit)?>
            get() = pendingCallback.value

        fun onAccessToken(accessToken: AccessToken) {
            Napier.d(message = {
                "asyncRequestFriends, permissions - ${accessToken.permissions}"
            })
            // Friends are synced only when tracking and verbose are both on and the user granted
            // user_friends.
            if (SdkState.session.trackingEnabled && SdkState.session.verbose && accessToken.permissions.contains(
                    "user_friends"
                )
            ) {
                Leaderboard.updateFbFriends(accessToken.userId, accessToken.token)
            }
        }
    }

    override fun signIn(finish: (T?, Throwable?) -> Unit) {
        val current = AccessToken.getCurrentAccessToken()
        if (current != null && !current.isExpired) {
            finish(convert(current), null)
            return
        }
        CallbackHolder.pendingCallbackRef.value = { token, error ->
            if (error != null) {
                finish(null, error)
            } else {
                // A null error comes only from onSuccess, which always passes the login result's
                // token.
                finish(convert(token!!), null)
            }
        }
        val permissions = buildList {
            add("public_profile")
            add("email")
            if (SdkState.session.trackingEnabled) {
                add("user_friends")
            }
        }
        LoginManager.getInstance().logInWithReadPermissions(ActivityHolder.currentActivity!!, permissions)
    }

    override fun signOut() {
        runCatching {
            LoginManager.getInstance().logOut()
        }.onFailure {
            ErrorReporter.report(it)
        }
    }

    private class FacebookCallbackAdapter : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
            logger.d { "login success" }
            // getAndSet(null) empties the slot, so a parked callback runs at most once even if
            // results arrive together.
            val callback = CallbackHolder.pendingCallbackRef.getAndSet(null)
            callback?.invoke(result.accessToken, null)
        }

        override fun onCancel() {
            logger.d { "login cancel" }
            val callback = CallbackHolder.pendingCallbackRef.getAndSet(null)
            callback?.invoke(null, SdkException(ResultText.LoginCancel.ordinal, "login cancel"))
        }

        override fun onError(error: FacebookException) {
            logger.d { "login error: $error" }
            val callback = CallbackHolder.pendingCallbackRef.getAndSet(null)
            callback?.invoke(null, error)
        }
    }
}
