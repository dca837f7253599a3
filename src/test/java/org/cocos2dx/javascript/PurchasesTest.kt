/*
 * Gives the store three held purchases: a paid pack, a paid storage item and a pending diamond
 * pack. It follows them through chargeInit, the delayed price fetch, chargeFinish and a later
 * recovery. Output is captured and runUntil polls the main looper as in BuyButtonsTest. The checks
 * cover what reaches the game (callbackChargeReady, callbackCharge, callbackAutoSpeed), what is
 * granted natively, and which modNotify requests the server receives.
 */
package org.cocos2dx.javascript

import com.ads.AuthController
import com.ads.SdkState
import com.ads.UserSession
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import sdkserver.SdkServer
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * G1, G4, G8 and G9 as the game runs them: the start's price fetch, chargeInit's owned flags and pending purchases,
 * chargeFinish's grants and recovery. The player is logged in by the test itself.
 */
@RunWith(RobolectricTestRunner::class)
class PurchasesTest {
    private val server = SdkServer.get()
    private val js = CopyOnWriteArrayList<String>()

    private fun runUntil(done: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out; js=$js")
    }

    /**
     * Returns the order number from the first callbackCharge for productId. productId goes into
     * the pattern as it is; the ids used here hold only word characters.
     */
    private fun orderOf(productId: String) =
        js.firstNotNullOfOrNull { Regex("""callbackCharge\("$productId", "(\w+)"\)""").find(it)?.groupValues?.get(1) }

    /**
     * A null orderSn matches only a request whose order_sn field is absent.
     */
    private fun notified(orderSn: String?) = server.receivedAt("/sdk/api/modNotify").any { it.fields["order_sn"] == orderSn }

    @Test
    fun pricesPendingPurchasesFinishAndRecovery() {
        System.setOut(object : PrintStream(System.out, true) {
            override fun println(x: String?) {
                if (x != null && x.startsWith("evalString: window.newCallNative.")) js += x.substringAfter("newCallNative.")
                super.println(x)
            }
        })
        // Added before the activity starts, so all three are already held when start-up and
        // chargeInit look at purchases.
        BillingClient.addTestPurchase("mega_pack_train", false)
        BillingClient.addTestPurchase("storage_train", false)
        BillingClient.addTestPurchase("diamond_9_train", true)
        FirebaseAuth.getInstance().signInWithCustomToken(FirebaseTokens.mintCustomToken("player-1"))
        SdkState.pipeline.tryLogin(UserSession.encode("player-1"), true, AuthController.getUserInfo()!!, "guest")
        Robolectric.buildActivity(AppActivity::class.java).setup()
        runUntil { SdkState.hostName.value == server.host() }

        // the price fetch fails until the store is set up by chargeInit, then is retried after 3 seconds
        AppActivity.mmkv.encode("car_pack_train", true)
        AppActivity.chargeInit("{\"head_star\":2}")
        // The second half holds as soon as any modNotify request carrying an order_sn has arrived,
        // so it waits for the first such notification.
        runUntil { orderOf("mega_pack_train") != null && notified(server.receivedAt("/sdk/api/modNotify").firstOrNull()?.fields?.get("order_sn")) }
        // take(2) pins the order: nothing reached the game before the ready list and then
        // callbackAutoSpeed(0).
        assertEquals(listOf("callbackChargeReady([\"car_pack_train\"])", "callbackAutoSpeed(0)"), js.take(2))
        // storage is granted natively and its order finished, without telling the game
        assertTrue(AppActivity.shouldStorageTrain && AppActivity.mmkv.decodeBool("storage_train", false))
        // The pending diamond pack is not passed to the game while unpaid.
        assertTrue(js.none { it.contains("storage_train") || it.contains("diamond_9_train") })
        // Advances the looper clock by the 3 s retry delay, so the second price fetch runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        runUntil { AppActivity.productsMap["no_ads"] == "€14.99" }
        assertEquals("€0.99", AppActivity.productsMap["diamond_4_train"])

        // the game grants the pack and finishes its order
        val sn = orderOf("mega_pack_train")!!
        // The grant is checked straight after this call, with no looper run, so chargeFinish must
        // set the flag and the MMKV entry synchronously. Only the server notification is awaited.
        AppActivity.chargeFinish("mega_pack_train", sn, "{\"bonus\":1.5}")
        assertTrue(AppActivity.shouldMegaPackTrain && AppActivity.mmkv.decodeBool("mega_pack_train", false))
        runUntil { notified(sn) }

        // recovery delivers a purchase made since, and not the finished ones again
        BillingClient.addTestPurchase("diamond_4_train", false)
        // Cleared so the checks below see only what recovery sends.
        js.clear()
        AppActivity.recovery()
        runUntil { orderOf("diamond_4_train") != null }
        // The mega pack was finished above, so recovery must not hand it to the game again.
        assertFalse(js.any { it.contains("mega_pack_train") })
    }
}
