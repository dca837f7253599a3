/*
 * Maps Channel values to Firebase provider ids and back again.
 */
package com.ads

import com.google.firebase.auth.FirebaseAuth

fun Channel.providerKey(): String? = when (this) {
    Channel.fb -> "facebook.com"
    Channel.gp -> "playgames.google.com"
    else -> null
}

/**
 * Returns the channels linked to the current Firebase user, or an empty list when no user is
 * signed in; provider ids other than the two known ones are skipped.
 */
fun getLinkedProviders(): List<String> {
    val user = FirebaseAuth.getInstance().currentUser ?: return emptyList()
    val providers = mutableListOf<String>()

    for (info in user.providerData) {
        when (info.providerId) {
            "playgames.google.com" ->
                providers.add(Channel.gp.name)

            "facebook.com" ->
                providers.add(Channel.fb.name)
        }
    }
    return providers
}
