/*
 * Wraps Firebase Authentication to link a credential to the signed-in user, sign in with a
 * credential, and sign out. Each asynchronous outcome goes to a caller-supplied callback. Sign-in
 * completion passes through onSignInComplete, which may chain an updateCurrentUser task before
 * calling back, and mapResult turns the AuthResult into a UserAuthInfo.
 */
package com.ads

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser

class AuthHelper {

    /**
     * Reports an Int code through function: 0 for failure, 1 for success, and 2 when the
     * credential already belongs to another account, with that collision exception passed along.
     * With no signed-in user, it fails at once with code 0.
     */
    fun linkAccount(credential: AuthCredential, function: (Int, Throwable?) -> Unit) {
        val currentUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
        if (currentUser == null) {
            function(0, Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf())))
            return
        }
        // The listener is scoped to the current activity, so Firebase removes it when that
        // activity stops, and function is then not called.
        currentUser.linkWithCredential(
            credential
        ).addOnCompleteListener(
            ActivityProvider.getActivity(),
            OnCompleteListener<AuthResult> { task ->
                logger.log { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + task.isSuccessful }
                if (task.isSuccessful) {
                    function(1, null)
                } else {
                    val exception: Exception? = task.exception
                    if (exception != null) {
                        if (exception is FirebaseAuthUserCollisionException) {
                            function(2, exception)
                        } else function(
                            0,
                            task.exception
                        )
                    } else {
                        function(0, Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10))))
                    }
                }
            })
    }

    /**
     * Any failure from signOut is only logged, so callers never see an error.
     */
    fun signOut() {
        runCatching {
            FirebaseAuth.getInstance().signOut()
        }.onFailure {
            AdLogger.logError(it)
        }
    }

    /**
     * On success, function gets the mapped account and null. On failure, it gets null and a
     * Throwable. When updateCurrentUser is true, success is reported only after the second task
     * also succeeds.
     */
    fun signIn(
        credential: AuthCredential,
        updateCurrentUser: Boolean,
        function: (SignInAccount?, Throwable?) -> Unit
    ) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener { task -> onSignInComplete(function, updateCurrentUser, task) }
    }

    private fun onSignInComplete(
        function: (SignInAccount?, Throwable?) -> Unit,
        updateCurrentUser: Boolean,
        task: Task<*>
    ) {
        logger.log { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + task.isSuccessful }
        if (task.isSuccessful) {
            logger.log { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + (task.result as AuthResult?)!!.user!!.uid }
            val result: AuthResult? = task.result as AuthResult
            if (updateCurrentUser) {
                // If making this user current fails, the sign-in result is dropped and function
                // gets null with that task's exception or a fallback Exception.
                FirebaseAuth.getInstance().updateCurrentUser(result!!.user!!)
                       .addOnCompleteListener { task2 ->
                           if (task2.isSuccessful) {
                                logger.log { StringDecoder.decode(byteArrayOf(), byteArrayOf()) }
                               function(mapResult(result), null)
                           } else {
                               function(null, task2.exception ?: Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf())))
                           }
                       }
            }else{
                function(mapResult(result!!), null)
            }
        } else {
            function(null, task.exception ?: Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf())))
        }
    }


    companion object {
        private val logger = Logger(AuthHelper::class)

        /**
         * userCreateTime pairs the creation time with a flag that is true when metadata had no
         * timestamp. For example, no timestamp at 5000 ms now gives (5000, true), while a stored
         * 42 gives (42, false). isNewUser stays null when additionalUserInfo is absent.
         */
        fun mapResult(result: AuthResult): UserAuthInfo {
            val firebaseUser = result.user
            val creationTimestamp = firebaseUser!!.metadata?.creationTimestamp
            return UserAuthInfo(
                user = firebaseUser,
                userCreateTime = (creationTimestamp ?: System.currentTimeMillis()) to (creationTimestamp == null),
                isNewUser = result.additionalUserInfo?.isNewUser
            )
        }
    }
}
