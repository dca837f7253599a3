/*
 * Drives LoginEventHandler through the event bus against the test server and Robolectric's
 * activity shadow. It covers device login, Facebook link, unlink and account switch, custom token
 * and Facebook logins, logout and Play Games login. setUp starts each test logged out, with a
 * fresh activity and app metadata; only the first run registers the handler and sends Init. Tests
 * run in name order, and replies collects every (ret, result) in arrival order, so the assertions
 * go by index. finishFacebookLogin answers the login activity the SDK started, with the account in
 * a "user" extra.
 */
package com.ads

import android.app.Activity
import android.os.Bundle
import com.facebook.AccessToken
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sdkserver.SdkServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LoginTest {
    private val server = SdkServer.get()
    private lateinit var activity: Activity
    private val replies = mutableListOf<Pair<Int, Any?>>()

    @Before
    fun setUp() {
        // A fresh activity means only this test's started activities are seen by
        // finishFacebookLogin.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("Brandon_APP_ID", "1001"); putString("Brandon_APP_KEY", "key") }
        ErrorReporter.setActivityAndInit(activity)
        SdkState.hostName.value = server.host()
        // The Firebase user, the Facebook token and the pipeline are all cleared, so no login
        // carries over between tests.
        FirebaseAuth.getInstance().signOut()
        AccessToken.setCurrentAccessToken(null)
        SdkState.pipeline.clear()
        if (!registered) {
            registered = true
            // as mainSDKInit registers it (MainSdkInit.kt), and init has completed
            EventDispatcher2.registry.register(LoginEventHandler())
            EventDispatcher2.send(SdkEvent.Init.ordinal)
        }
    }

    private fun call(code: Int, data: Any?) =
        EventDispatcher2.request(code, data) { ret, _, result: Any? -> replies += ret to result }

    /** Runs the main looper, 0.1 s a step, (and waits for the stand-in server) until [done]; a thrown error ends it. */
    private fun runUntil(done: () -> Boolean): Throwable? {
        // 200 steps of 0.1 s of looper time plus a 20 ms sleep each.
        repeat(200) {
            try {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            } catch (e: Throwable) {
                // The innermost cause is returned, so the caller sees the root error and not its
                // wrappers.
                return generateSequence(e) { it.cause }.last()
            }
            if (done()) return null
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** A test's logged-in state: signed in to Firebase as [uid] and logged in to the SDK. */
    private fun loginAs(uid: String) {
        FirebaseAuth.getInstance().signInWithCustomToken(FirebaseTokens.mintCustomToken(uid))
        // Logs in to the SDK with the encoded uid and the signed-in Firebase user's info.
        SdkState.pipeline.tryLogin(UserSession.encode(uid), true, AuthController.getUserInfo()!!, "guest")
    }

    /** The Facebook login activity answers: the player logs in with [account]. */
    private fun finishFacebookLogin(account: String) {
        // Waits until the SDK has started an activity for a result.
        runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        val result = started.intent.putExtra("user", account)
        // Hands the result back the way the SDK receives activity results, so the pending login
        // completes.
        CallbackManagerHolder.onActivityResult(OnActivityResultData(started.requestCode, Activity.RESULT_OK, result))
    }

    @Test
    fun deviceLoginAnswersLoginOnceWithTheUsersUidAndToken() {
        // With no stored device uid, the login has to create a new one.
        MmkvStore.getInstance()!!.remove("device_uid")
        SdkState.hostName.value = "localhost:1" // no server: the device auth fails, and is sent again 3 s later
        call(SdkEvent.Login.ordinal, null)
        // The uid is stored although the auth against localhost:1 is failing; the host is then set
        // back, so the retry reaches the server.
        runUntil { MmkvStore.getInstance()!!.getString("device_uid") != null }
        SdkState.hostName.value = server.host()
        // the user-info answer names the user's region once its data check has passed
        runUntil { SdkState.pipeline.userRegion() == "us" }

        // The stored value holds the uid after its "^".
        val uid = MmkvStore.getInstance()!!.getString("device_uid")!!.split('^')[1]
        // The uid is "d:", the device id, "_" and 30 letters or digits.
        assertTrue(uid.matches(Regex("d:${SdkState.settings.deviceId}_[A-Za-z0-9]{30}")))
        // ids made in the same millisecond still differ
        assertNotEquals(randomString(30), randomString(30))
        // the stand-in server answered the device auth; Firebase signed in with its custom token
        assertEquals(listOf(uid), server.receivedAt("/sdk/user/auth").map { it.fields["uid"] })
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        // single() shows that Login was answered once, despite the retry.
        val (ret, result) = replies.single()
        assertEquals(1 to (uid to SdkState.pipeline.token), ret to (result as LoginResult).let { it.uid to it.token })
    }

    @Test
    fun linkUnlinkAndSwitchFromALoggedInState() {
        loginAs("alice")
        call(SdkEvent.Link.ordinal, "fb")
        finishFacebookLogin("fb-alice")
        runUntil { replies.size == 1 }
        assertEquals(1, replies[0].first)
        assertEquals(listOf("fb"), getLinkedProviders())

        call(SdkEvent.Link.ordinal, "fb") // linked already: no login
        call(SdkEvent.Link.ordinal, "xx")
        call(SdkEvent.Unlink.ordinal, "fb")
        runUntil { replies.size == 4 }
        // Linking again answers 1, the unknown provider "xx" answers 0, and the unlink answers 1.
        assertEquals(listOf(1, 0, 1), replies.drop(1).map { it.first })
        assertEquals(emptyList<String>(), getLinkedProviders())

        // bob links the Facebook account that alice holds: 2, then declining keeps bob
        call(SdkEvent.Link.ordinal, "fb") // the Facebook login of before still holds
        runUntil { replies.size == 5 }
        FirebaseAuth.getInstance().signOut()
        loginAs("bob")
        call(SdkEvent.Link.ordinal, "fb")
        runUntil { replies.size == 6 }
        // 2: the Facebook account is held by alice, so linking it to bob needs a switch.
        assertEquals(2, replies[5].first)
        call(SdkEvent.LinkSwitch.ordinal, false)
        call(SdkEvent.LinkSwitch.ordinal, true) // nothing pending any more
        runUntil { replies.size == 8 }
        // Declining answers 1 and leaves bob signed in; the second switch answers 0 because no
        // switch is pending.
        assertEquals(listOf(1, 0), replies.drop(6).map { it.first })
        assertEquals("bob", FirebaseAuth.getInstance().currentUser!!.uid)

        // accepting the switch logs in as alice: she is the signed-in user, whose profile update answers
        call(SdkEvent.Link.ordinal, "fb")
        finishFacebookLogin("fb-alice")
        runUntil { replies.size == 9 }
        assertEquals(2, replies[8].first)
        call(SdkEvent.LinkSwitch.ordinal, true)
        runUntil { replies.size == 10 }
        assertEquals(1, replies[9].first)
        // Accepting the switch answers alice's encoded uid as the login result.
        assertEquals(UserSession.encode("alice"), (replies[9].second as LoginResult).uid)
        call(SdkEvent.UpdateUser.ordinal, UserUpdateOptions("Alice"))
        runUntil { replies.size == 11 }
        assertEquals(1 to "alice", replies[10].first to FirebaseAuth.getInstance().currentUser!!.uid)
    }

    @Test
    fun customLoginsAndLogout() {
        call(SdkEvent.Login.ordinal, "token") // no Firebase user: fails
        runUntil { replies.size == 1 }
        assertEquals(0, replies[0].first)

        call(SdkEvent.Login.ordinal, "fb")
        finishFacebookLogin("fb-dave")
        runUntil { replies.size == 2 }
        assertEquals(1, replies[1].first)
        assertEquals(listOf("fb"), getLinkedProviders())

        call(SdkEvent.Logout.ordinal, null)
        runUntil { replies.size == 3 }
        assertEquals(1, replies[2].first)
        // After logout there is no Firebase user and no SDK login.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(!SdkState.pipeline.isLoggedIn())

        loginAs("carol")
        // Clearing the pipeline keeps carol's Firebase user but drops the SDK login, so the
        // "token" login must pick her up.
        SdkState.pipeline.clear()
        call(SdkEvent.Login.ordinal, "token") // a Firebase user: logged in again
        runUntil { replies.size == 4 }
        assertEquals(1, replies[3].first)
        assertEquals(UserSession.encode("carol"), (replies[3].second as LoginResult).uid)

        call(SdkEvent.Logout.ordinal, null)
        call(SdkEvent.Login.ordinal, "gp") // Play Games: the device's player signs in
        runUntil { replies.size == 6 }
        // Both the logout and the Play Games login answer 1, and afterwards only "gp" is linked.
        assertEquals(listOf(1, 1), replies.drop(4).map { it.first })
        assertEquals(listOf("gp"), getLinkedProviders())
    }

    companion object {
        /**
         * Set by the first setUp, so the handler is registered and Init is sent once per process.
         */
        private var registered = false
    }
}
