/*
 * Connects Firebase Authentication sign-in, account linking and profile updates to a
 * request/response channel. Most sign-in and link entry points take a request id, start an
 * asynchronous Firebase or provider operation, and post the outcome through
 * CallDispatcher.postWithFlag under that id. createProvider supplies the credential sources: a
 * FacebookLogin that turns an access token into a Facebook credential, or a GamesSignIn.
 * AuthHelper then signs in or links with the credential from that source. Results are posted as a
 * mapped result, an exception, or a Pair of a status number and a value.
 */
package com.ads

import android.net.Uri
import com.facebook.AccessToken
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import io.github.aakira.napier.Napier

class AuthRepository(val callback: SessionManager) {

    init {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }

    companion object {

        /**
         * A task counts as a success only if it succeeded and produced a user, and then the mapped
         * result is posted. Otherwise any exception is logged and posted. A new Exception is
         * posted when the task carries none, so the request always gets a reply.
         */
        private fun onAnonymousSignIn(requestId: Int, task: Task<AuthResult>) {
            StringDecoder.decode(byteArrayOf(), byteArrayOf())
            if (task.isSuccessful && task.result.user != null) {
                CallDispatcher.postWithFlag(requestId, AuthHelper.mapResult(task.result), true)
            } else {
                task.exception?.let { AdLogger.logError(it) }
                CallDispatcher.postWithFlag(requestId, (task.exception ?: Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))), true)
            }
        }

        /**
         * Has the same success and failure handling as onAnonymousSignIn and serves custom-token
         * sign-in.
         */
        private fun onSignInResult(requestId: Int, task: Task<AuthResult>) {
            StringDecoder.decode(byteArrayOf(), byteArrayOf())

            if (task.isSuccessful && task.result.user != null) {
                CallDispatcher.postWithFlag(requestId, AuthHelper.mapResult(task.result), true)
            } else {
                task.exception?.let { AdLogger.logError(it) }
                CallDispatcher.postWithFlag(requestId, task.exception ?: Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10))), true)
            }
        }

        /**
         * Applies changes only when the signed-in user's uid equals uid. A null info or photoUrl
         * leaves that field unchanged. If there is no user or the uid differs, the method logs and
         * immediately posts false under EventType.SUCCESS.ordinal.
         */
        fun updateProfile(uid: String, info: AuthState.AccountInfo?, photoUrl: String?) {
            StringDecoder.decode(byteArrayOf(), byteArrayOf())
            val user = FirebaseAuth.getInstance().currentUser

            if (user == null) {
                Napier.e { StringDecoder.decode(byteArrayOf(), byteArrayOf()) }
            } else if (user.uid != uid) {
                Napier.w { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + user.uid + StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + uid }
            } else {
                val profileUpdates = UserProfileChangeRequest.Builder().apply {
                    info?.let { setDisplayName(it.displayName()) }
                    photoUrl?.let { setPhotoUri(Uri.parse(it)) }
                }.build()

                user.updateProfile(profileUpdates).addOnCompleteListener { onProfileUpdated(it) }

                // This return skips the immediate false post below. The reply for a matching user
                // comes later from onProfileUpdated.
                return
            }

            CallDispatcher.postWithFlag(EventType.SUCCESS.ordinal, false, true)
        }

        fun onProfileUpdated(task: Task<Void>) {
            StringDecoder.decode(byteArrayOf(), byteArrayOf())

            // Posts the task's success flag under the same EventType.SUCCESS.ordinal id that
            // updateProfile uses for its early failures.
            CallDispatcher.postWithFlag(EventType.SUCCESS.ordinal, task.isSuccessful, true)
        }

        fun getCurrentUserInfo(): SignInAccount? {
            // Returns null when no user is signed in.
            val user = FirebaseAuth.getInstance().currentUser ?: return null

            val metadataTimestamp = user.metadata?.creationTimestamp
            // Falls back to the current time when no creation timestamp is available
            val creationTimestamp = metadataTimestamp ?: System.currentTimeMillis()
            // The pair's second value is true only when the current time was used in place of a
            // missing creation timestamp. This lets callers tell a real creation time from the
            // fallback.
            return UserAuthInfo(user, Pair(creationTimestamp, metadataTimestamp == null))
        }

        fun isSupportedProvider(provider: ProviderType): Boolean {
            StringDecoder.decode(byteArrayOf(), byteArrayOf())
            // Accepts exactly the two types that createProvider can build and rejects every other
            // type.
            return when (provider) {
                ProviderType.FACEBOOK,
                ProviderType.ANONYMOUS -> true
                else -> false
            }
        }

        /**
         * Builds an ID from a fixed prefix, the base string and a random suffix
         * @param base the base string
         * @return the generated ID
         */
        fun generateUniqueId(base: String): String {
            StringDecoder.decode(byteArrayOf(), byteArrayOf())

            return StringDecoder.decode(byteArrayOf(110, 68), byteArrayOf(10)) + base + "_" + StringUtils.randomString(30)
        }
    }

    /**
     * Builds a new credential source on each call. It returns null for unsupported types, and
     * callers read null as an unsupported provider.
     */
    fun createProvider(provider: ProviderType): Deferred<AuthCredential>? =
        when (provider) {
            ProviderType.FACEBOOK -> FacebookLogin { token: AccessToken ->
                StringDecoder.decode(byteArrayOf(115, 126), byteArrayOf(10))
                FacebookAuthProvider.getCredential(token.token)
            }
            ProviderType.ANONYMOUS -> GamesSignIn()
            else -> null
        }

    fun signOut() {
        // Calls complete() on a new instance of each of the two provider sources.
        GamesSignIn().complete()
        FacebookLogin { token: AccessToken ->
            StringDecoder.decode(byteArrayOf(115, 126), byteArrayOf(10))
            FacebookAuthProvider.getCredential(token.token)
        }.complete()
    }

    fun clearProvider(provider: ProviderType) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())

        // Does nothing for types that createProvider does not support.
        createProvider(provider)?.complete()
    }

    fun signInAnonymously(requestId: Int) {
        // The completion listener runs on the executor returned by CallbackExecutor.get().
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(CallbackExecutor.get()) { task ->
            onAnonymousSignIn(requestId, task)
        }
    }

    fun signInWithCustomToken(token: String, requestId: Int) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        FirebaseAuth.getInstance().signInWithCustomToken(token).addOnCompleteListener(CallbackExecutor.get())
        { onSignInResult(requestId, it) }
    }

    fun signInWithProvider(requestId: Int, provider: ProviderType) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        // A null source is answered with a CodedException carrying ErrorCode.ERROR.ordinal. A
        // credential error is posted without the trailing true flag that the other posts here
        // pass.
        val credentialSource = createProvider(provider)
        if (credentialSource == null) {
            CallDispatcher.postWithFlag(requestId, CodedException(ErrorCode.ERROR.ordinal), true)
            return
        }

        credentialSource.addListener { credential, error ->
            when (error) {
                // The non-null assertion relies on the source delivering a credential whenever
                // error is null.
                null -> AuthHelper().signIn(credential!!, false) { state, e ->
                    if (e != null)
                        CallDispatcher.postWithFlag(requestId, e, true)
                    else
                        CallDispatcher.postWithFlag(requestId, state, true)
                }
                else -> CallDispatcher.postWithFlag(requestId, error)
            }
        }
    }

    /**
     * Posts Pair(1, account) on success and Pair(0, null) on any failure. For ANONYMOUS the
     * credential argument is ignored and one is fetched from a GamesSignIn. For any other type,
     * credential must be an AuthCredential or the cast throws.
     */
    fun signInWithCredential(requestId: Int, provider: ProviderType, credential: Any?) {

        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10))

        val onCredential: (AuthCredential) -> Unit = {

            StringDecoder.decode(byteArrayOf(), byteArrayOf())

            AuthHelper().signIn(it, true) { account, signInError ->
                if (signInError != null) {
                    // Before logging and posting the failure, calls complete() on a new source for
                    // the same provider type.
                    createProvider(provider)?.complete()
                    AdLogger.logError(signInError)
                    CallDispatcher.postWithFlag(requestId, Pair(0, null), true)
                } else
                    CallDispatcher.postWithFlag(requestId, Pair(1, account), true)
            }
        }

        if (provider == ProviderType.ANONYMOUS) GamesSignIn().run {
            // complete() is called on this instance before its listener is attached.
            complete()
            addListener { credential, e ->
                if (e != null) {
                    AdLogger.logError(e)
                    CallDispatcher.postWithFlag(requestId, Pair(0, null), true)
                }
                else
                    onCredential(credential!!)
            }
        } else
            onCredential(credential as AuthCredential)
    }

    /**
     * Links the provider's credential to the current account. A link state of 2 is posted together
     * with the credential, and any other state is posted with null. For example, state 2 yields
     * Pair(2, credential).
     */
    fun link(requestId: Int, provider: ProviderType) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())

        val credentialSource = createProvider(provider)
        if (credentialSource == null) {
            Napier.e { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + provider.toString() }
            CallDispatcher.postWithFlag(requestId, Pair(0, null), true)
            return
        } else {
            Napier.d { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + credentialSource::class.simpleName }
        }

        credentialSource.addListener { credential, error ->
            if (error != null) {
                AdLogger.logError(error)
                // This failure post and both link-result posts below omit the trailing true flag.
                CallDispatcher.postWithFlag(requestId, Pair(0, null))
                return@addListener
            }

            AuthHelper().linkAccount(credential!!) { state, linkError ->
                Napier.d { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + state + StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + linkError }
                if (state == 2)
                    CallDispatcher.postWithFlag(requestId, Pair(state, credential))
                else {
                    linkError?.let { AdLogger.logError(it) }
                    CallDispatcher.postWithFlag(requestId, Pair(state, null))
                }
            }
        }
    }

    /**
     * Starts a Facebook login with retry. The reply under requestId is posted from inside
     * FacebookLogin.
     */
    fun loginWithFacebook(requestId: Int) {
        FacebookLogin { token: AccessToken ->
            StringDecoder.decode(byteArrayOf(115, 126), byteArrayOf(10))
            FacebookAuthProvider.getCredential(token.token)
        }.loginWithRetry(requestId)
    }
}
