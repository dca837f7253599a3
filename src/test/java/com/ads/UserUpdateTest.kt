package com.ads

import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserUpdateTest {
    @Test
    fun updateUserWritesTheProfileToTheSignedInUser() {
        LoggedInUser.signIn("eve")
        val options = UserUpdateOptions("Eve", "https://img.example/eve.png")
        assertEquals(1 to null, LoggedInUser.call<Any>(SdkEvent.UpdateUser, options))
        assertEquals("Eve" to "https://img.example/eve.png", SdkState.pipeline.nickName to SdkState.pipeline.avatarUrl)
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("Eve" to "https://img.example/eve.png", user.displayName to user.photoUrl.toString())

        // Signed out of Firebase: the profile has nowhere to go yet.
        FirebaseAuth.getInstance().signOut()
        assertEquals(0 to null, LoggedInUser.call<Any>(SdkEvent.UpdateUser, UserUpdateOptions("Evie")))
    }
}
