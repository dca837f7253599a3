/*
 * Turns a Play Games sign-in into a Firebase `AuthCredential` and hands it to a listener.
 * `addListener` builds a sign-in client from the lazily read `clientId` and tries silent sign-in
 * first. If that fails, it falls back to the interactive sign-in screen. Both outcomes reach one
 * callback registered with `CallDispatcher`, which passes a sign-in task to `handleTaskResult`.
 * That method turns the account's server auth code into the credential, and `complete` signs the
 * account out.
 */
package com.ads

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.Games
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.PlayGamesAuthProvider

class CloudSaveClient : Deferred<AuthCredential> {

    /**
     * Builds a fresh client with the same options and signs it out. Does nothing when `clientId`
     * is null, and any thrown error is logged and swallowed.
     */
    override fun complete() {
        try {
            createClient()?.signOut()
        } catch (t: Throwable) {
            AdLogger.instance.logError(t)
        }
    }

    override fun addListener(listener: (AuthCredential?, Throwable?) -> Unit) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        // When no `clientId` is available, the listener gets an error at once and no sign-in is
        // attempted.
        val client = createClient() ?: return listener(
            null,
            Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
        )
        signInSilently(client) { task, e ->
            if (e == null) {
                handleTaskResult(task!!, listener)
            } else {
                listener(null, e)
            }
        }
    }

    fun handleTaskResult(
        task: Task<GoogleSignInAccount>,
        listener: (AuthCredential?, Throwable?) -> Unit
    ) {
        // A failed task passes its own exception to the listener. A successful task with no usable
        // server auth code still produces an error, so the listener never gets two nulls from this
        // method.
        if (task.isSuccessful) {
            val authCode = extractAuthCode(task)
            if (authCode == null) {
                listener(null, Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf())))
            } else {
                listener(
                    PlayGamesAuthProvider.getCredential(authCode),
                    null
                )
            }
        } else {
            listener(null, task.exception)
        }
    }

    /**
     * `getResult` rethrows an API failure as `ApiException`. That is caught, logged and turned
     * into null. Before returning the code, it attaches Games popups to the activity's window as a
     * side effect.
     */
    fun extractAuthCode(task: Task<GoogleSignInAccount>): String? {
        return try {
            val result = task.getResult(ApiException::class.java)
            if (result != null) {
                Games.getGamesClient(activity, result)
                    .setViewForPopups(activity.window.decorView)
                result.serverAuthCode
            } else {
                null
            }
        } catch (t: Throwable) {
            AdLogger.instance.logError(t)
            null
        }
    }

    fun signInSilently(
        client: GoogleSignInClient,
        listener: (Task<GoogleSignInAccount>?, Throwable?) -> Unit
    ) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
        // Receives the result of the interactive sign-in started when the silent one fails
        val requestCode = CallDispatcher.put { _, result, _ ->
            StringDecoder.decode(byteArrayOf(), byteArrayOf())
            if (result is ActivityResult) {
                // An activity result without data, for example when the sign-in screen is closed,
                // becomes an error.
                if (result.data == null) {
                    listener(null, Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10))))
                } else {
                    GoogleSignIn.getSignedInAccountFromIntent(result.data)
                        .addOnCompleteListener(activity) { task ->
                            StringDecoder.decode(byteArrayOf(), byteArrayOf())
                            StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
                            listener(task, null)
                        }
                }
            } else {
                StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
                listener(result as Task<GoogleSignInAccount>?, null)
            }
        }
        // The callback is registered before silent sign-in starts, so its request code exists for
        // both the success and fallback routes.
        client.silentSignIn().addOnCompleteListener(
            activity
        ) { task ->
            handleSilentResult(requestCode, client, task)
        }
    }

    companion object {
        private val logger = Logger(CloudSaveClient::class)
        /**
         * Computed only once. If reading `RemoteConfig.deviceId` throws, null is kept, and every
         * later `createClient` call returns null.
         */
        val clientId: String? by lazy {
            try {
                RemoteConfig.deviceId
            } catch (t: Throwable) {
                AdLogger.instance.logError(t)
                null
            }
        }

        fun createClient(requestSnapshots: Boolean = false): GoogleSignInClient? {
            return clientId?.let { clientId ->
                logger.logMessage { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + clientId }
                val builder = GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
                )
                // `addListener` and `complete` use the default `false`, which requests the server
                // auth code that `extractAuthCode` needs. The snapshot-scope branch does not
                // request that code.
                if (requestSnapshots) {
                    builder.requestScopes(Games.SCOPE_GAMES_SNAPSHOTS)
                } else {
                    builder.requestServerAuthCode(clientId)
                }
                GoogleSignIn.getClient(
                    activity,
                    builder.build()
                )
            }
        }

        private fun handleSilentResult(
            requestCode: Int,
            client: GoogleSignInClient,
            task: Task<GoogleSignInAccount>
        ) {
            StringDecoder.decode(byteArrayOf(), byteArrayOf())
            StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
            // On success, the task is handed to the callback stored under `requestCode`. On
            // failure, `6005` is mapped to that request code so the sign-in screen's result
            // reaches the same callback.
            if (task.isSuccessful) {
                CallDispatcher.putPassive(requestCode, task, true)
            } else {
                // Silent sign-in failed: fall back to the interactive sign-in screen
                UiHelper.putMapping(6005, requestCode)
                activity.startActivityForResult(client.signInIntent, 6005)
            }
        }
    }
}
