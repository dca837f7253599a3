/*
 * Checks invites, invite rewards and invite counts for signed-in users against the test server.
 * The init block sets the AppsFlyer install source before any test runs; socialFrom later reports
 * it and binds it to the invited user. Only "fb" invites share: the SDK starts a share activity
 * whose link and hashtag extras come from the call, and it answers once the result is passed to
 * CallbackManagerHolder. The count test signs in as inviter, invited, then inviter again, so that
 * the count can be seen changing after socialFrom.
 */
package com.ads

import android.app.Activity
import com.appsflyer.AppsFlyerLib
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdkserver.SdkServer

@RunWith(RobolectricTestRunner::class)
class SocialTest {
    // This device was installed from the inviter's link (the SDK reads the conversion once, at its start).
    init {
        AppsFlyerLib.setInstallSource("af_app_invites", "spacetrain", "f:inviter")
    }

    @Test
    fun inviteSharesTheLinkToMessengerForFacebookOnly() {
        val activity = LoggedInUser.signIn("inviter")
        // "gp" answers 0 with no data, and nothing is shared.
        assertEquals(0 to null, LoggedInUser.call<Any> { Sdk.socialInvite("gp", it) })

        var answer: Pair<Int, Any?>? = null
        Sdk.socialInvite("fb", "spacetrain", "https://example.com/invite") { code, _, data -> answer = code to data }
        LoggedInUser.await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val share = shadowOf(activity).nextStartedActivityForResult
        assertEquals("https://example.com/invite", share.intent.getStringExtra("link"))
        // The hashtag is the campaign with "#" in front.
        assertEquals("#spacetrain", share.intent.getStringExtra("hashtag"))
        // An OK result with no intent data is enough for the answer 1.
        CallbackManagerHolder.onActivityResult(OnActivityResultData(share.requestCode, Activity.RESULT_OK, null))
        LoggedInUser.await { answer != null }
        assertEquals(1 to null, answer)
    }

    @Test
    fun inviteRewardAnswersFromTheServersValidInvite() {
        LoggedInUser.signIn("invited")
        assertEquals(1 to null, LoggedInUser.call(Sdk::socialInviteReward))
        // The validInvite request carries this device's id as "did".
        assertEquals(SdkState.settings.deviceId, SdkServer.get().receivedAt("/sdk/user/validInvite").single().fields["did"])
    }

    @Test
    fun socialFromBindsTheInstallsSourceThatTheInvitersCountAnswers() {
        LoggedInUser.signIn("inviter")
        // Before the invited user has called socialFrom, the inviter's count is 0.
        assertEquals(1 to 0, LoggedInUser.call<Int> { Sdk.socialInviteCount("spacetrain", it) })

        LoggedInUser.signIn("invited")
        // The result holds the three install-source values set in init.
        assertEquals(1 to SocialResult("af_app_invites", "spacetrain", "f:inviter"), LoggedInUser.call(Sdk::socialFrom))

        LoggedInUser.signIn("inviter")
        assertEquals(1 to 1, LoggedInUser.call<Int> { Sdk.socialInviteCount("spacetrain", it) })
        // Without a campaign the count is also 1, while another campaign counts 0.
        assertEquals(1 to 1, LoggedInUser.call<Int> { Sdk.socialInviteCount(it) })
        assertEquals(1 to 0, LoggedInUser.call<Int> { Sdk.socialInviteCount("other", it) })
    }
}
