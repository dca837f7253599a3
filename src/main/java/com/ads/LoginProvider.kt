/*
 * signIn reports through finish with a credential and a throwable, either of which may be null.
 */
package com.ads

/**
 * A sign-in provider (Facebook, Play Games) that yields a credential of type T for Firebase.
 */
interface LoginProvider<T> {
    fun signIn(finish: (T?, Throwable?) -> Unit)

    fun signOut()
}
