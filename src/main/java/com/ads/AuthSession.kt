/*
 * Compares the current Facebook access token with the provider entries linked to the current
 * Firebase user. One call logs Facebook out when they match, and another hands a matching token to
 * SessionRefresher. A helper lists the linked providers. Each function reads the Firebase user at
 * call time and keeps no state of its own; provider ids and messages come from
 * StringCipher.decode.
 */
package com.ads

import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import io.github.aakira.napier.Napier

/**
 * Only the two listed provider types map to a decoded name; any other type gives null.
 */
fun providerName(type: ProviderType): String? {
    return when (type) {
        ProviderType.FIRST -> StringCipher.decode(byteArrayOf(), byteArrayOf(10))
        ProviderType.SECOND -> StringCipher.decode(byteArrayOf(), byteArrayOf(10))
        else -> null
    }
}

/**
 * Logs out of Facebook and reports an error when the valid current token
 * belongs to the user linked under the provider of the current Firebase user.
 */
fun signOutOnMismatch() {
    val token = AccessToken.getCurrentAccessToken()
    if (token != null && !token.isExpired) {
        val linkedProviders = FirebaseAuth.getInstance().currentUser?.providerData
        // The last linked entry of the provider decides
        var uidDiffers = true
        // uidDiffers starts true, so when there is no Firebase user, or no entry for the provider,
        // the logout below is skipped.
        if (linkedProviders != null) {
            for (profile in linkedProviders) {
                if (profile.providerId == StringCipher.decode(byteArrayOf(), byteArrayOf())) {
                    uidDiffers = profile.uid != token.userId
                }
            }
        }

        if (!uidDiffers) {
            LoginManager.getInstance().logOut()
            AdLogger.instance.logError(Exception(StringCipher.decode(byteArrayOf(), byteArrayOf())))
        }
    }
}

/**
 * Passes the valid Facebook session on when both settings flags are set, the
 * permission was granted and the token's user is linked to the current
 * Firebase user; reports an error if it is not linked.
 */
fun refreshTokenIfNeeded() {
    val token = AccessToken.getCurrentAccessToken()
    if (token != null && !token.isExpired) {
        Napier.d { StringCipher.decode(byteArrayOf(), byteArrayOf()) + token.permissions }
        // Both settings flags must be on; with either one off, a valid token is only logged above.
        if (AppGraph.settings.debug && AppGraph.settings.primary) {
            // The permission is looked up in the token's granted permissions; without it nothing
            // further happens, not even the error report.
            if (StringCipher.decode(byteArrayOf(), byteArrayOf()) in token.permissions) {
                val linkedProviders = FirebaseAuth.getInstance().currentUser?.providerData
                // The last linked entry of the provider decides
                var tokenMatchesProvider = false
                // tokenMatchesProvider starts false, so when there is no Firebase user, or no
                // entry for the provider, the error branch runs.
                if (linkedProviders != null) {
                    for (profile in linkedProviders) {
                        if (profile.providerId == StringCipher.decode(byteArrayOf(), byteArrayOf(10))) {
                            tokenMatchesProvider = profile.uid == token.userId
                        }
                    }
                }
                if (tokenMatchesProvider) {
                    // Reached only when the last matching entry's uid equals the token's user id.
                    SessionRefresher.refreshIfStale(token.userId, token.token)
                } else {
                    AdLogger.instance.logError(Exception(StringCipher.decode(byteArrayOf(), byteArrayOf(10))))
                }
            }
        }
    }
}

/**
 * Helper function to get linked providers from Firebase.
 */
internal fun getLinkedProviders(): List<String> {
    // With no signed-in Firebase user the result is an empty list.
    val user = FirebaseAuth.getInstance().currentUser ?: return emptyList()
    val providers = ArrayList<String>()
    for (profile in user.providerData) {
        // Each profile adds at most one name, from the first branch that matches; a profile
        // matching neither adds nothing, and a provider linked twice appears twice.
        when (profile.providerId) {
            StringCipher.decode(byteArrayOf(), byteArrayOf(10)) -> providers.add(StringCipher.decode(byteArrayOf(), byteArrayOf(10)))
            StringCipher.decode(byteArrayOf(), byteArrayOf(10)) -> providers.add(StringCipher.decode(byteArrayOf(113, 122), byteArrayOf(10)))
        }
    }
    return providers
}
