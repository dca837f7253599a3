/*
 * Wraps a Firebase user as a LoginResult3, reading uid, display name and photo straight from the
 * user and per-provider profiles from its providerData list. The registration time and new-user
 * flag come from the caller and are returned unchanged. Token fetching and unlinking run
 * asynchronously, and each reports its outcome through EventDispatcher2 under the event id passed
 * in. Failures are also sent to ErrorReporter.
 */
package com.ads

import com.google.firebase.auth.FirebaseUser

class FirebaseLoginInfo(
    private val user: FirebaseUser,
    private val regTime: Pair<Long, Boolean>,
    private val newUserFlag: Boolean? = null,
) : LoginResult3 {

    override fun getProviderProfile(type: Channel): Pair<String?, String?>? {
        // A channel with no provider key returns null without searching providerData.
        val providerKey = type.providerKey() ?: return null
        return user.providerData.firstOrNull {
            it.providerId == providerKey
        }?.run {
            // Only the first entry with a matching provider id is used. It yields null when both
            // name and photo URL are null or empty, so a returned pair has at least one usable
            // side, though the other may still be null.
            if (displayName.isNullOrEmpty().not() ||
                photoUrl?.toString().isNullOrEmpty().not()) {
                Pair(
                    displayName,
                    photoUrl?.toString()
                )
            } else {
                null
            }
        }
    }

    override fun getRegTime(): Pair<Long, Boolean> {
        return regTime
    }

    override fun getFacebookUid(): String? {
        return user.providerData.firstOrNull {
            it.providerId == "facebook.com"
        }?.uid
    }

    override fun getUid(): String = user.uid

    override fun getDisplayName(): String = user.displayName ?: ""

    override fun getPhotoUrl(): String = user.photoUrl?.toString() ?: ""

    override fun isNewUser(): Boolean? = newUserFlag

    override fun requestIdToken(event: Int) {
        // With false, Firebase returns the cached ID token unless it has expired, instead of
        // forcing a refresh.
        user.getIdToken(false).addOnCompleteListener {
            if (it.isSuccessful) {
                EventDispatcher2.dispatch(event, it.result.token, true)
            } else {
                // A failed task without an exception is still reported, using a synthetic
                // exception, and the event then receives a null token.
                val error = it.exception ?: Exception("get token error but no exception")
                ErrorReporter.report(error)
                EventDispatcher2.dispatch(event, null, true)
            }
        }
    }

    override fun signOut() {
        FirebaseAuthHelper().signOut()
    }

    /**
     * Only gp and fb map to provider ids. Any other channel is reported and dispatched as false at
     * once, and the return skips the completion listener.
     */
    override fun unlink(type: Channel, event: Int) {
        when (type) {
            Channel.gp -> {
                user.unlink("playgames.google.com")
            }

            Channel.fb -> {
                user.unlink("facebook.com")
            }

            else -> {
                ErrorReporter.report(Exception("unlink not support-$type"))
                return EventDispatcher2.dispatch(event, false)
            }
        }.addOnCompleteListener {
            if (it.isSuccessful) {
                EventDispatcher2.dispatch(event, true)
            } else {
                val exception = it.exception ?: Exception("unlink fail but no exception")
                ErrorReporter.report(exception)
                EventDispatcher2.dispatch(event, false)
            }
        }
    }

}
