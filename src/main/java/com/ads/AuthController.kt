/*
 * Drives Firebase sign-in flows and reports each outcome through dispatch with the caller's event
 * id. Anonymous and custom-token sign-ins go straight to FirebaseAuth and finish in the
 * companion's task handlers. Third-party flows first pick a Facebook or Google handler by Channel
 * and get a credential from it, then sign in or link through FirebaseAuthHelper. The companion
 * also updates the current user's profile and reads its creation time, both based on
 * FirebaseAuth.getInstance().currentUser.
 */
package com.ads

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import io.github.aakira.napier.Napier

class AuthController(val manager: LoginEventHandler) {
    /**
     * Requires a current activity: the !! throws if ActivityHolder.currentActivity is null, and
     * the listener is bound to that activity.
     */
    fun signInAnonymous(event: Int) {
        FirebaseAuth.getInstance().signInAnonymously()
            .addOnCompleteListener(ActivityHolder.currentActivity!!) { Companion.handleSignInResult(event, it) }
    }

    fun signInWithCustomToken(token: String, event: Int) {
        FirebaseAuth.getInstance().signInWithCustomToken(token)
            .addOnCompleteListener(ActivityHolder.currentActivity!!) { Companion.handleCustomTokenResult(event, it) }
    }

    /**
     * Signs out of both provider handlers whichever was used; no FirebaseAuth call is made
     * directly here.
     */
    fun signOut() {
        GoogleLoginHandler().signOut()
        FacebookLoginProvider { FacebookAuthProvider.getCredential(it.token) }.signOut()
    }

    /**
     * Works in two stages: the provider handler yields a credential, then FirebaseAuthHelper signs
     * into Firebase with it. An unsupported channel dispatches LoginNoSupport and returns before
     * any handler runs.
     */
    fun signInThirdParty(event: Int, type: Channel) {
        val handler =
            when (type) {
                Channel.fb ->
                    FacebookLoginProvider {
                        FacebookAuthProvider.getCredential(
                            it.token
                        )
                    }

                Channel.gp -> GoogleLoginHandler()
                else -> {
                    dispatch(event, SdkException(ResultText.LoginNoSupport.ordinal), true)
                    return
                }
            }
        handler.signIn { cred, e ->
            when (e) {
                // cred is assumed non-null whenever the handler reports no error; a null here
                // throws.
                null -> FirebaseAuthHelper().signIn(cred!!) { result, e ->
                    when(e){
                        null -> dispatch(event, result, true)
                        else -> dispatch(event, e, true)
                    }
                }
                else ->{
                    // Provider-stage failures are dispatched without the trailing true flag that
                    // Firebase-stage results pass.
                    dispatch(event, e)
                }
            }
        }
    }

    /**
     * Links a provider credential to the current Firebase user and dispatches a Pair of the
     * helper's integer result and an optional credential. Pair(0, null) is sent for unsupported
     * channels and provider errors.
     */
    fun linkThirdPartyWithLogging(event: Int, type: Channel) {
        val handler =
            when (type) {
                Channel.fb -> FacebookLoginProvider { FacebookAuthProvider.getCredential(it.token) }
                Channel.gp -> GoogleLoginHandler()
                else -> {
                    Napier.e { "doLinkThirdParty, not support - $type" }
                    dispatch(event, Pair(0, null), true)
                    return
                }
            }
        Napier.d { "doLinkThirdParty, handler - ${handler::class.simpleName}" }
        handler.signIn { cred, e ->
            when (e) {
                null -> FirebaseAuthHelper().linkCredential(cred!!) { i: Int, e: Throwable? ->
                    Napier.d { "doLinkThirdParty, ret-${i}, error-${e}" }
                    when(i){
                        // result 2 hands the credential back to the caller
                        2->dispatch(event, Pair(i, cred))
                        else -> {
                            // An error is reported only when one is present. Every result other
                            // than 2 is dispatched with a null credential.
                            when(e){
                                null -> {}
                                else -> ErrorReporter.report(e)
                            }
                            dispatch(event, Pair(i, null))
                        }
                    }
                }
                else -> {
                    ErrorReporter.report(e)
                    dispatch(event, Pair(0, null))
                }
            }

        }
    }

    /**
     * Dispatches Pair(1, result) on success or Pair(0, null) on failure. For Google the credential
     * argument is ignored: the handler signs out first, then runs a new signIn whose credential is
     * used. Any other channel casts credential to AuthCredential, which throws for any other type.
     */
    fun completeThirdPartyLink(event: Int, type: Channel, credential: Any) {
        val signInWithCredential = { credential1: AuthCredential ->
            FirebaseAuthHelper().signIn(credential1) { result, e ->
                when (e) {
                    // result!! assumes the helper supplies a result whenever e is null.
                    null -> dispatch(event, Pair(1, result!!), true)
                    else -> {
                        ErrorReporter.report(e)
                        dispatch(event, Pair(0, null), true)
                    }
                }
            }
        }
        when (type) {
            Channel.gp -> GoogleLoginHandler().apply {
                signOut()
            }.signIn { cred, e ->
                when (e) {
                    null -> signInWithCredential(cred!!)
                    else -> {
                        ErrorReporter.report(e)
                        dispatch(event, Pair(0, null), true)
                    }
                }
            }

            else ->
                signInWithCredential(credential as AuthCredential)
        }
    }

    /**
     * Only signs out of the provider handler; no Firebase unlink call is made in this method.
     */
    fun unlinkThirdParty(type: Channel) {
        val handler =
            when (type) {
                Channel.fb -> FacebookLoginProvider { FacebookAuthProvider.getCredential(it.token) }
                Channel.gp -> GoogleLoginHandler()
                else -> {
                    Napier.e { "doLinkCancelThirdParty, not support - $type" }
                    return
                }
            }
        handler.signOut()
    }

    companion object {
        private
        fun handleSignInResult(event: Int, task: Task<AuthResult>) {
            when {
                // A successful task with no user counts as a failure. The || short-circuits, so
                // task.result is read only after isSuccessful is true.
                !task.isSuccessful || null == task.result.user -> {
                    task.exception?.run {
                        ErrorReporter.report(this)
                    }
                    // If the task has no exception, a generic one is dispatched so the caller
                    // still receives an error object.
                    dispatch(event, task.exception ?: Exception("login error but no exception"), true)
                }

                else -> dispatch(
                    event,
                    FirebaseAuthHelper.toAuthUser(
                        task.result
                    ), true
                )
            }
        }

        private
        fun handleCustomTokenResult(event: Int, task: Task<AuthResult>) {
            when {
                !task.isSuccessful || null == task.result.user -> {
                    task.exception?.run {
                        ErrorReporter.report(this)
                    }
                    dispatch(event, task.exception ?: Exception("login error but no exception"), true)
                }

                else -> dispatch(
                    event,
                    FirebaseAuthHelper.toAuthUser(
                        task.result
                    ), true
                )
            }
        }

        /**
         * Applies the name and photo only if the signed-in user's uid still equals platformUserId.
         * With no user or a different uid, DisplayNameFinish is dispatched at once with true. On a
         * match, the result comes later from onDisplayNameUpdated with the task's success.
         */
        fun updateDisplayName(
            platformUserId: String,
            displayName: UserSession.DisplayName?,
            photoUrl: String?
        ) {
            when (val user: FirebaseUser? = FirebaseAuth.getInstance().currentUser) {
                null -> Napier.e { "updateDisplayName, user null" }
                else -> when (user.uid) {
                    platformUserId -> {
                        UserProfileChangeRequest.Builder().apply {
                            // A null argument leaves that field out of the request, so a null name
                            // with a non-null photo changes only the photo.
                            displayName?.let { setDisplayName(it.name) }
                            photoUrl?.run { setPhotoUri(Uri.parse(this)) }
                        }.build().run {
                            user.updateProfile(this).addOnCompleteListener { onDisplayNameUpdated(it) }
                        }
                        // the completion listener reports the result
                        return
                    }

                    else -> Napier.w { "updateDisplayName, user changed - ${user.uid} != $platformUserId" }
                }
            }
            dispatch(SdkEvent.DisplayNameFinish.ordinal, true, true)
        }

        fun onDisplayNameUpdated(task: Task<out Any?>) =
            dispatch(SdkEvent.DisplayNameFinish.ordinal, task.isSuccessful, true)

        /**
         * Returns null when nobody is signed in. Otherwise the Pair holds the creation timestamp
         * and false. If metadata or its timestamp is null, it holds the current time and true
         * instead.
         */
        fun getUserInfo(): LoginResult3? =
            when (val u = FirebaseAuth.getInstance().currentUser) {
                null -> null
                else ->
                    u.metadata?.creationTimestamp.run {
                        when (this) {
                            null -> Pair(System.currentTimeMillis(), true)
                            else -> Pair(this, false)
                        }
                    }.let { FirebaseLoginInfo(u, it) }
            }
    }
}
