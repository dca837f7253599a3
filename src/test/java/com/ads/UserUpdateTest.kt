/*
 * Signs a user in, updates the profile through Sdk.updateUser, and checks that both Sdk.getUser
 * and Firebase's current user carry the new name and avatar. It then checks that an update made
 * while signed out of Firebase answers 0 and leaves the stored name as it was.
 */
package com.ads

import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserUpdateTest {
    @Test
    fun updateUserWritesTheProfileThatGetUserReads() {
        LoggedInUser.signIn("eve")
        val options = UserUpdateOptions("Eve", "https://img.example/eve.png")
        // Success is expected as the pair 1 to null. The signed-out update below expects 0 to
        // null.
        assertEquals(1 to null, LoggedInUser.call<Any> { Sdk.updateUser(options, it) })
        val got = Sdk.getUser()
        assertEquals(listOf("Eve", "https://img.example/eve.png", "firebase", UserSession.encode("eve")),
            listOf(got.name, got.avatarUrl, got.loginType, got.uid))
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("Eve" to "https://img.example/eve.png", user.displayName to user.photoUrl.toString())

        // Signed out of Firebase: the profile has nowhere to go yet, and stays as it was.
        FirebaseAuth.getInstance().signOut()
        assertEquals(0 to null, LoggedInUser.call<Any> { Sdk.updateUser(UserUpdateOptions("Evie"), it) })
        assertEquals("Eve", Sdk.getUser().name)
    }
}
