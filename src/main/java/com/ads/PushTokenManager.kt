/*
 * Fetches the Firebase messaging token and caches it in a singleton for later reads. requestToken
 * starts an asynchronous fetch bound to the current Activity. On success the result replaces the
 * cached token, and on failure the error goes to ErrorReporter. updateToken overwrites the cache
 * directly, so whichever write comes last wins.
 */
package com.ads

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

class PushTokenManager {
    companion object {
        private val logger = Logger<PushTokenManager>()
        val instance: PushTokenManager = PushTokenManager()
    }

    /**
     * Stays empty until a fetch succeeds or updateToken runs.
     */
    private var token: String = ""

    val currentToken: String
        get() = token

    fun requestToken() {
        runCatching {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            val task = firebaseMessaging.token
            // A null currentActivity throws here, and onFailure reports it.
            task.addOnCompleteListener(
                /* activity = */ ActivityHolder.currentActivity!!,
                /* listener = */ OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    if (task.exception != null) {
                        ErrorReporter.report(task.exception)
                    } else {
                        ErrorReporter.report(Exception("msg:firebase message init exception"))
                    }
                    return@OnCompleteListener
                }
                token = task.result as String
                logger.log { "init token:${token}" }
            })
        }.onFailure {
            ErrorReporter.report(it)
        }
    }

    fun updateToken(token: String) {
        this.token = token
        logger.log { "set token:${this.token}" }
    }
}
