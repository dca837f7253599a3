/*
 * Drives a signed-in player through the buy buttons as taps reach them. It checks that unpaid
 * flows leave no trace: no callbackCharge to the game, no verifyPurchase request, ad removal still
 * off and no owned flag in MMKV. It then has a paid speed pack recovered and finished, and waits
 * until the open shop shows it as owned and the server is notified. Every step waits on an
 * asynchronous reply, so each one must keep its place in the order.
 */
package org.cocos2dx.javascript

import android.app.DialogFragment
import android.view.View
import android.widget.Button
import com.ads.AuthController
import com.ads.SdkState
import com.ads.UserSession
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseTokens
import org.cocos2dx.javascript.ui.TrainShopFragment
import org.cocos2dx.javascript.ui.UIManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import sdkserver.SdkServer
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The gift, shop and storage buy buttons and removeAd (G5, G6, G11, G7) as the player taps them: the store takes no
 * payment, so each ends unpaid with a message and grants nothing; a pack paid for and finished refreshes the open
 * shop (G8).
 */
@RunWith(RobolectricTestRunner::class)
class BuyButtonsTest {
    /**
     * The test reads this server's received requests to prove what was sent and what was not.
     */
    private val server = SdkServer.get()
    /**
     * Holds the game's JavaScript calls, with the window.newCallNative. prefix stripped. It is
     * copy-on-write, so checks can iterate over it while other threads print.
     */
    private val js = CopyOnWriteArrayList<String>()

    /**
     * Each round runs the due main-looper tasks, checks done, then sleeps 20 ms. After 300 rounds
     * (about 6 s of sleep) it fails, and the message shows the calls captured so far.
     */
    private fun runUntil(done: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out; js=$js")
    }

    /** The [n]th purchase of the test ended without payment: its product type is hidden, so the flow is not supported. */
    private fun endsUnpaid(n: Int) {
        // Waiting for the toast count to equal n ties each check to its own purchase. A count that
        // jumps past n never matches and times out.
        runUntil { ShadowToast.shownToastCount() == n }
        assertEquals("Not supported", ShadowToast.getTextOfLatestToast())
    }

    private fun dialogButton(name: String): Button {
        // Takes the last added fragment to be the dialog just opened by chargeOpen or storage. The
        // cast fails if a fragment of another kind was added after it.
        val dialog = AppActivity.app.fragmentManager.fragments.last() as DialogFragment
        return dialog.view!!.findViewById<Button>(UIManager.getID(AppActivity.app, name))!!
    }

    @Test
    fun buyButtonsEndUnpaidAndAPaidPackRefreshesTheShop() {
        // Installed before anything starts, so no call printed during login or start-up is missed.
        System.setOut(object : PrintStream(System.out, true) {
            override fun println(x: String?) {
                if (x != null && x.startsWith("evalString: window.newCallNative.")) js += x.substringAfter("newCallNative.")
                super.println(x)
            }
        })
        // Signing in and calling tryLogin before the activity is built means start-up finds
        // player-2 already logged in.
        FirebaseAuth.getInstance().signInWithCustomToken(FirebaseTokens.mintCustomToken("player-2"))
        SdkState.pipeline.tryLogin(UserSession.encode("player-2"), true, AuthController.getUserInfo()!!, "guest")
        Robolectric.buildActivity(AppActivity::class.java).setup()
        // The requests checked below are looked up on this server, so the SDK's host must be it
        // first.
        runUntil { SdkState.hostName.value == server.host() }
        AppActivity.chargeInit("{}")
        runUntil { SdkState.chargeState() == 1 }

        AppActivity.chargeOpen("gift", "")
        // Runs the posted work that shows the gift dialog, so that dialogButton can find it.
        ShadowLooper.idleMainLooper()
        dialogButton("btn_charge").performClick()
        endsUnpaid(1)
        AppActivity.chargeOpen("shop", "{\"head_star\":1}")
        ShadowLooper.idleMainLooper()
        TrainShopFragment.btnMegaPack.performClick()
        endsUnpaid(2)
        AppActivity.storage()
        ShadowLooper.idleMainLooper()
        dialogButton("btn_charge_storage").performClick()
        endsUnpaid(3)
        // removeAd opens no dialog, so the fourth toast follows the call directly.
        AppActivity.removeAd()
        endsUnpaid(4)
        assertTrue(js.none { it.startsWith("callbackCharge(") })
        assertTrue(server.receivedAt("/sdk/api/verifyPurchase").isEmpty())
        assertEquals("0", AppActivity.shouldRemoveAd())
        assertFalse(listOf("deluxe_pack_train", "mega_pack_train", "storage_train", "no_ads").any { AppActivity.mmkv.decodeBool(it, false) })

        // the speed pack, paid for: recovered, granted by the game, and shown as owned in the open shop
        AppActivity.chargeOpen("shop", "{\"head_star\":1}")
        ShadowLooper.idleMainLooper()
        // A paid, not pending, purchase added after the unpaid flows. Recovery must hand it to the
        // game as a callbackCharge that carries an order number.
        BillingClient.addTestPurchase("speed_pack_train", false)
        AppActivity.recovery()
        runUntil { js.any { it.startsWith("callbackCharge(\"speed_pack_train\"") } }
        // The order number is the second quoted argument, made of word characters. It goes back
        // unchanged to chargeFinish, as the game would send it.
        val sn = Regex("""callbackCharge\("speed_pack_train", "(\w+)"\)""").find(js.joinToString())!!.groupValues[1]
        AppActivity.chargeFinish("speed_pack_train", sn, "{\"bonus\":1.2}")
        // The shop opened above must refresh itself, without being reopened: the buy button hides
        // and the owned marker shows.
        runUntil { TrainShopFragment.btnSpeedPack.visibility == View.GONE && TrainShopFragment.btnSpeedClicked.visibility == View.VISIBLE }
        assertTrue(AppActivity.mmkv.decodeBool("speed_pack_train", false) && AppActivity.mmkv.decodeBool("train_speed_click", false))
        // callbackAutoSpeed(1) and a modNotify for this order may both come after the flags are
        // set, so both are awaited.
        runUntil { js.contains("callbackAutoSpeed(1)") && server.receivedAt("/sdk/api/modNotify").any { it.fields["order_sn"] == sn } }
    }
}
