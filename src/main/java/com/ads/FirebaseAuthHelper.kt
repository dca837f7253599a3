/*
 * Wraps FirebaseAuth sign-in, sign-out and credential linking behind callbacks. signIn maps a
 * successful AuthResult through toAuthUser into FirebaseLoginInfo, and on failure passes a
 * non-null Throwable. linkCredential attaches a credential to the current user and reports an Int
 * code through LinkCompleteListener: 1 on success, 2 on a user collision, 0 on any other failure.
 * signOut reports exceptions instead of throwing them.
 */
package com.ads

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException

/**
 * firebase 相关
 */
class FirebaseAuthHelper {

    companion object AuthResultMapper {
        private val LOGGER = Logger(FirebaseAuthHelper::class)

        /**
         * The pair holds the account creation time and a flag that is true when metadata lacked it
         * and the current time was used instead. fbIsNew is null when the result carries no
         * additionalUserInfo. The result must contain a user.
         */
        fun toAuthUser(result: AuthResult): FirebaseLoginInfo {
            val info = result.additionalUserInfo
            val user = result.user!!

            val fbIsNew = info?.isNewUser

            val created = user.metadata?.creationTimestamp
            val pair = if (created != null) {
                created to false
            } else {
                System.currentTimeMillis() to true
            }

            return FirebaseLoginInfo(user, pair, fbIsNew)
        }
    }

    fun signIn(credential: AuthCredential, fn: (LoginResult3?, Throwable?) -> Unit) {
        val auth = FirebaseAuth.getInstance()
        auth.signInWithCredential(credential)
            .addOnCompleteListener { onSignInComplete(fn, it) }
    }

    private fun onSignInComplete(fn: (LoginResult3?, Throwable?) -> Unit, task: Task<AuthResult>) {
        LOGGER.i { "login isSuccess - " + task.isSuccessful }
        if (!task.isSuccessful) {
            // Substitutes an exception when a failed task carries none, so the callback never
            // receives (null, null).
            val exception = task.exception ?: Exception("firebase sign err but exception is empty")
            return fn(null, exception)
        }

        val result = task.result
        val info = toAuthUser(result)
        fn(info, null)
    }

    fun signOut() {
        try {
            val firebaseAuth = FirebaseAuth.getInstance()
            firebaseAuth.signOut()
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    /**
     * With no signed-in user, the code is 0 and Firebase is not called. The listener is registered
     * against the current activity, which must be non-null here.
     */
    fun linkCredential(credential: AuthCredential, fn: (Int, Throwable?) -> Unit) {
        val firebaseAuth = FirebaseAuth.getInstance()

        val user = firebaseAuth.currentUser
        if (user == null) {
            return fn(0, Exception("linkInWithCredential err,firebase user is null"))
        }

        user.linkWithCredential(credential)
            .addOnCompleteListener(ActivityHolder.currentActivity!!, LinkCompleteListener(fn))
    }

    class LinkCompleteListener(private val callback: (Int, Throwable?) -> Unit) :
        OnCompleteListener<AuthResult> {
        override fun onComplete(task: Task<AuthResult>) {
            LOGGER.i { "linkInWithCredential task isSuccessful-" + task.isSuccessful }
            if (!task.isSuccessful) {
                val exception = task.exception ?: Exception("firebase sign err but exception is empty")

                // The collision check comes before the generic failure so callers can tell an
                // already-linked credential (2) from other errors (0).
                if (exception is FirebaseAuthUserCollisionException) {
                    return callback(2, exception)
                }

                return callback(0, exception)
            }
            callback(1, null)
        }
    }
}
