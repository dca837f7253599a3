/*
 * Wraps a signed-in FirebaseUser as a SignInAccount. Profile queries are answered from the user
 * and its provider data entries. Token fetches and provider unlinking run asynchronously on the
 * user, and each result is posted through CallDispatcher.postWithFlag under the caller's callback
 * id, with failures logged by AdLogger first. Session state and the new-user flag are fixed at
 * construction and returned unchanged.
 */
package com.ads

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult

class UserAuthInfo(

    private val user: FirebaseUser,
    private val sessionState: Pair<Long, Boolean>,
    private val newUser: Boolean?

) : SignInAccount {

    // Display name and photo of the linked provider entry matching the given type
    override fun resolveCredentials(providerType: ProviderType): Pair<String?, String?>? {
        // providerIdOf gives null for a type with no provider id, so no entry is searched and null
        // is returned.
        val providerId: String = providerIdOf(providerType)
                ?: return null

        var result: Pair<String?, String?>? = null

        // Only the first entry with a matching providerId is examined. The loop breaks even when
        // that entry has neither name nor photo, leaving result null. For example, a name of "A"
        // with no photo yields Pair("A", null).
        for (info in user.getProviderData()) {
            if (info.providerId != providerId) {
                continue
            }

            val displayName: String? = info.getDisplayName()
            val photoUri: Uri? = info.getPhotoUrl()
            val photoUrl: String? = if (photoUri == null) null else photoUri.toString()
            if (!displayName.isNullOrEmpty() || !photoUrl.isNullOrEmpty()) {
                result = Pair<String?, String?>(displayName, photoUrl)
            }

            break
        }

        return result
    }

    override fun getSignInInfo(): Pair<Long, Boolean> {
        return this.sessionState
    }

    override fun getUid(): String? {
        // Returns the uid of the first provider entry whose id equals the decoded constant, or
        // null when none matches.
        for (info in user.getProviderData()) {
            if (info.providerId == StringDecoder.decode(byteArrayOf(), byteArrayOf(10))) {
                return info.uid
            }
        }

        return null
    }

    override fun getEmail(): String {
        return user.getUid()
    }

    override fun getDisplayName(): String {
        // An empty string stands in for a missing name or photo, so these getters never return
        // null.
        return user.getDisplayName() ?: ""
    }

    override fun getPhotoUrl(): String {
        return user.getPhotoUrl()?.toString() ?: ""
    }

    override fun isNewUser(): Boolean? {
        return this.newUser
    }

    override fun requestIdToken(callbackId: Int) {
        // With false, the SDK may hand back a cached token instead of forcing a refresh.
        // handleTokenResult receives the same callbackId.
        user.getIdToken(false)
            .addOnCompleteListener { task -> handleTokenResult(callbackId, task) }
    }

    override fun signOut() {
        // A new AuthHelper is created on every call.
        AuthHelper().signOut()
    }

    override fun unlink(providerType: ProviderType, callbackId: Int) {
        // Both listed types map to a provider id. Any other type is logged and reported with false
        // at once, without calling unlink.
        val providerId = when (providerType) {
            ProviderType.PRIMARY_PROVIDER -> StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
            ProviderType.SECONDARY_PROVIDER -> StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
            else -> {
                AdLogger.logError(Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + providerType))
                CallDispatcher.postWithFlag(callbackId, false)
                return
            }
        }
        user.unlink(providerId).addOnCompleteListener { task -> onUnlinkComplete(callbackId, task) }
    }

    companion object {

        /**
         * Posts true on success. On failure it logs the task's exception, or a new one when the
         * task has none, then posts false.
         */
        private fun onUnlinkComplete(cbId: Int, task: Task<AuthResult>) {
            if (task.isSuccessful) {
                CallDispatcher.postWithFlag(cbId, true)
            } else {
                val ex: Exception =
                    task.getException() ?: Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
                AdLogger.logError(ex)
                CallDispatcher.postWithFlag(cbId, false)
            }
        }

        /**
         * The trailing flag is true in both branches, so a caller can tell a failure only by the
         * null token. A successful task may also carry a null token.
         */
        private fun handleTokenResult(cbId: Int, task: Task<GetTokenResult>) {
            if (task.isSuccessful) {
                CallDispatcher.postWithFlag<Any?>(
                    cbId,
                    task.getResult().getToken(),
                    true
                )
            } else {
                AdLogger.logError(
                    task.getException() ?: Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
                )
                CallDispatcher.postWithFlag<Any?>(cbId, null, true)
            }
        }
    }
}
