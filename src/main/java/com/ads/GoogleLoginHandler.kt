/*
 * Signs a player in to Google Play Games and turns the account into a Firebase AuthCredential that
 * is handed to the finish callback. signIn first registers a callback with EventDispatcher2 and
 * then tries a silent sign-in. On success the silent Task is dispatched to that callback; on
 * failure the interactive sign-in activity is launched, and its result comes back to the same
 * callback as OnActivityResultData. Both paths end in finishSignIn, which reads the server auth
 * code and builds a PlayGamesAuthProvider credential. One GoogleSignInClient is built lazily in
 * the companion and shared by all instances, and every step needs ActivityHolder.currentActivity
 * to be non-null.
 */
package com.ads

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.Games
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.PlayGamesAuthProvider

class GoogleLoginHandler : LoginProvider<AuthCredential> {
    // Gives access to the lazily created, shared GoogleSignInClient.
    internal class ClientHolder {
        fun getClient(): GoogleSignInClient? = lazyClient.value
    }

    /**
     * finish gets either a credential with a null error or a null credential with an error; a null
     * client ends sign-in at once, before any callback is registered.
     */
    override fun signIn(finish: (AuthCredential?, Throwable?) -> Unit) {
        val client = clientHolder.getClient()
        if (client == null) {
            finish(null, Exception("google play login handler client is null"))
            return
        }
        // The callback is registered before sign-in starts so that both the silent result and the
        // interactive activity result reach the same finish. A payload that is not
        // OnActivityResultData is taken to be the silent sign-in Task.
        val callbackId = EventDispatcher2.register { _, payload: Any?, _ ->
            if (payload !is OnActivityResultData) {
                finishSignInFor(this, payload as Task<GoogleSignInAccount>, finish)
                return@register
            }
            val data = payload.intent
            // Without a result intent there is no account to read, so finish gets an error
            // instead.
            if (data == null) {
                finish(null, Exception("google login callback but data intent is null"))
                return@register
            }
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // Because the listener is bound to the current activity, Play services drops it when
            // that activity stops.
            task.addOnCompleteListener(ActivityHolder.currentActivity!!) { finishSignInFor(this, it, finish) }
        }
        // Silent sign-in starts only after registration, so callbackId already exists when the
        // completion handler dispatches to it.
        client.silentSignIn().addOnCompleteListener(
            ActivityHolder.currentActivity!!,
            OnCompleteListener { onSilentSignInComplete(callbackId, client, it) }
        )
    }

    /**
     * A failed Task passes its own exception on; a successful Task with no auth code reports the
     * authCode error.
     */
    private fun finishSignIn(account: Task<GoogleSignInAccount>, finish: (AuthCredential?, Throwable?) -> Unit) {
        if (account.isSuccessful) {
            val authCode = fetchServerAuthCode(account)
            if (authCode == null) {
                finish(null, Exception("gp login authCode empty"))
            } else {
                finish(PlayGamesAuthProvider.getCredential(authCode), null)
            }
        } else {
            finish(null, account.exception)
        }
    }

    /**
     * getResult with ApiException throws if the Task failed; any throwable here is reported and
     * turned into null, so the caller reports a missing auth code.
     */
    private fun fetchServerAuthCode(account: Task<GoogleSignInAccount>): String? {
        try {
            val gsa = account.getResult(ApiException::class.java) ?: return null
            // The Games client is pointed at the current activity's decor view so its popups
            // appear over that activity.
            Games.getGamesClient(ActivityHolder.currentActivity!!, gsa)
                .setViewForPopups(ActivityHolder.currentActivity!!.window.decorView)
            return gsa.serverAuthCode
        } catch (t: Throwable) {
            ErrorReporter.report(t)
            return null
        }
    }

    /**
     * A null client is skipped, and sign-out errors are reported rather than thrown.
     */
    override fun signOut() {
        try {
            clientHolder.getClient()?.signOut()
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    companion object {
        private val logger = Logger(GoogleLoginHandler::class)

        private val clientHolder = ClientHolder()

        /**
         * Kotlin's lazy runs this block once, so a failure caches null and every later signIn
         * fails with the null-client error.
         */
        private val lazyClient: Lazy<GoogleSignInClient?> = lazy {
            try {
                val clientId = ResourceUtils.getStringByName(
                    ActivityHolder.currentActivity!!, "brandon_res_google_web_client_id"
                )
                logger.log { StringAppender.newBuilder("google web client-").append(clientId).toString() }
                val options = GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestServerAuthCode(clientId!!)
                    .build()
                GoogleSignIn.getClient(ActivityHolder.currentActivity!!, options)
            } catch (t: Throwable) {
                ErrorReporter.report(t)
                null
            }
        }

        /**
         * Lets the companion-level callbacks reach the private instance method finishSignIn.
         */
        private fun finishSignInFor(
            self: GoogleLoginHandler,
            account: Task<GoogleSignInAccount>,
            finish: (AuthCredential?, Throwable?) -> Unit
        ) {
            self.finishSignIn(account, finish)
        }

        private fun onSilentSignInComplete(
            callbackId: Int,
            client: GoogleSignInClient,
            account: Task<GoogleSignInAccount>
        ) {
            // Example: if silent sign-in fails for an account that never signed in, the else
            // branch opens the sign-in screen and the result returns through onActivityResult.
            if (account.isSuccessful) {
                // The Task itself is dispatched, which the registered callback handles as a
                // non-OnActivityResultData payload.
                EventDispatcher2.dispatch(callbackId, account, true)
            } else {
                // Silent sign-in failed: fall back to the interactive sign-in screen.
                mapCodeToEvent(6005, callbackId)
                // The same code 6005 is passed to mapCodeToEvent with callbackId before the
                // activity starts, pairing this request code with this sign-in's callback.
                ActivityHolder.currentActivity!!.startActivityForResult(client.signInIntent, 6005)
            }
        }
    }
}
