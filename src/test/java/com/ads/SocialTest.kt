package com.ads

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdkserver.SdkServer

@RunWith(RobolectricTestRunner::class)
class SocialTest {
    @Test
    fun inviteSharesTheLinkToMessengerForFacebookOnly() {
        val activity = LoggedInUser.signIn("inviter")
        assertEquals(0 to null, LoggedInUser.call<Any> { Sdk.socialInvite("gp", it) })

        var answer: Pair<Int, Any?>? = null
        Sdk.socialInvite("fb", "spacetrain", "https://example.com/invite") { code, _, data -> answer = code to data }
        LoggedInUser.await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val share = shadowOf(activity).nextStartedActivityForResult
        assertEquals("https://example.com/invite", share.intent.getStringExtra("link"))
        assertEquals("#spacetrain", share.intent.getStringExtra("hashtag"))
        CallbackManagerHolder.onActivityResult(ActivityResultData(share.requestCode, Activity.RESULT_OK, null))
        LoggedInUser.await { answer != null }
        assertEquals(1 to null, answer)
    }

    @Test
    fun fromAndInviteRewardStopAtTheirNativelyEncodedFields() {
        LoggedInUser.signIn("invited")
        assertEquals(0 to null, LoggedInUser.call(Sdk::socialInviteReward))
        assertTrue(LoggedInUser.stoppedAt(UnsatisfiedLinkError::class, "InviteRewardHandler"))
        assertTrue(SdkServer.get().receivedAt("/sdk/user/validInvite").isEmpty())

        // After the SDK's init, the install's AppsFlyer conversion is bound to the user: its data is native.
        EventDispatcher2.dispatch(SdkEvent.Init.ordinal, 1, true)
        var from: Any? = null
        Sdk.socialFrom { code, _, result -> from = code to result }
        LoggedInUser.await { LoggedInUser.stoppedAt(UnsatisfiedLinkError::class, "SocialBinder") }
        assertTrue(LoggedInUser.stoppedAt(UnsatisfiedLinkError::class, "SocialBinder"))
        assertEquals(null, from)
        assertTrue(SdkServer.get().receivedAt("/sdk/user/bind").isEmpty())
    }
}
