/*
 * Drives the SDK's in-app purchase handling through the event bus, against the test server and the
 * test billing client. setUp gives every test an activity carrying the app id and key metadata and
 * points the SDK at the server. Only the first run registers ChargeManager, sends Init and logs a
 * player in. Test a asks for products before and after the charge callback is set. Test b recovers
 * unfinished purchases, receives them through that callback and finishes them. Test c checks the
 * order-record database and price formatting.
 */
package com.ads

import android.app.Activity
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sdkserver.SdkServer

// The rules under the game's purchase jobs: the calls go to the bus as Sdk's charge* calls send them. The bus is one
// per process: the charge callback is set once (test a) and test b runs behind it (names in order).
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ChargeTest {
    private val server = SdkServer.get()
    /**
     * One (ret, result) pair per request or fetch reply, in arrival order; tests take them off the
     * front as they check them.
     */
    private val replies = mutableListOf<Pair<Int, Any?>>()

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("Brandon_APP_ID", "1001"); putString("Brandon_APP_KEY", "key") }
        ErrorReporter.setActivityAndInit(activity)
        SdkState.hostName.value = server.host()
        // Purchases left by an earlier test would otherwise show up again in recovery.
        BillingClient.clearTestPurchases()
        // JUnit builds a new instance for each test, so the flag lives in the companion;
        // registration, Init and the login then happen once per process.
        if (!registered) {
            registered = true
            // as mainSDKInit registers it, once init has completed and a login has succeeded (the test's own)
            EventDispatcher2.registry.register(ChargeManager())
            EventDispatcher2.send(SdkEvent.Init.ordinal)
            FirebaseAuth.getInstance().signInWithCustomToken(FirebaseTokens.mintCustomToken("player-1"))
            // The SDK login uses the encoded uid and the signed-in Firebase user's info, so the
            // Login event below goes out with a user in place.
            SdkState.pipeline.tryLogin(UserSession.encode("player-1"), true, AuthController.getUserInfo()!!, "guest")
            EventDispatcher2.send(SdkEvent.Login.ordinal, 1)
        }
    }

    /**
     * Sends code with data and records the reply's ret and result.
     */
    private fun call(code: Int, data: Any?) =
        EventDispatcher2.request(code, data) { ret, _, result: Any? -> replies += ret to result }

    /**
     * Same as call, but for codes that carry no data.
     */
    private fun fetch(code: Int) = EventDispatcher2.fetch(code) { ret, _, result: Any? -> replies += ret to result }

    /** Runs the main looper (and waits for the stand-in server) until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // 300 rounds with a 20 ms sleep give the server about six seconds plus looper time before
        // the test fails.
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun a_productsWaitForTheChargeCallbackThenCarryTheStorePrices() {
        call(SdkEvent.ChargeProducts.ordinal, listOf("no_ads"))
        runUntil { replies.isNotEmpty() }
        // Before the charge callback is set, a products request is answered with 0.
        assertEquals(0, replies.removeAt(0).first)

        // Every purchase the SDK hands to the game lands in delivered; test b reads it, so the
        // callback must be set here first.
        EventDispatcher2.send(SdkEvent.ChargeSetCallback.ordinal, { ret: Int, _: String, r: ResultType -> delivered += ret to r })
        // the store is ready and the server's product types are in
        runUntil { SdkState.chargeState() == 1 && MmkvStore.getInstance()!!.getString(CacheKeys.productTypes) != null }
        call(SdkEvent.ChargeProducts.ordinal, listOf("diamond_4_train", "no_such_product", "no_ads"))
        runUntil { replies.isNotEmpty() }
        val (ret, products) = replies.removeAt(0)
        assertEquals(1, ret)
        // The unknown product is dropped, the others keep the order they were asked in, and each
        // carries its store price.
        assertEquals(listOf("diamond_4_train" to "€0.99", "no_ads" to "€14.99"),
            (products as List<*>).map { (it as ProductInfo).productId to it.price })
    }

    @Test
    fun b_aFinishedPackIsAcknowledgedAndNotDeliveredAgainDiamondsAreConsumed() {
        val pack = BillingClient.addTestPurchase("speed_pack_train", false)
        val gems = BillingClient.addTestPurchase("diamond_5_train", false)
        fetch(SdkEvent.ChargeRecovery.ordinal)
        // Recovery must both reply and deliver the two purchases through the charge callback;
        // either can happen first.
        runUntil { replies.isNotEmpty() && delivered.size == 2 }
        assertEquals(1, replies.removeAt(0).first)
        // Keys the order ids by product id, so each order can be finished by its own id.
        val orders = delivered.associate { it.second.productId to it.second.orderId }
        assertEquals(setOf("speed_pack_train", "diamond_5_train"), orders.keys)
        // Emptied so that the second recovery can show that nothing is delivered again.
        delivered.clear()

        // ChargeFinished takes the order id that was delivered with the purchase.
        orders.values.forEach { EventDispatcher2.send(SdkEvent.ChargeFinished.ordinal, it) }
        // the pack is owned for good (acknowledged), the diamonds can be bought again (consumed)
        runUntil { server.receivedAt("/sdk/api/modNotify").size == 2 && BillingClient.held(gems.purchaseToken) == null && pack.isAcknowledged }

        // A second recovery still answers 1, but the finished orders are no longer pending.
        fetch(SdkEvent.ChargeRecovery.ordinal)
        runUntil { replies.isNotEmpty() }
        assertEquals(1, replies.removeAt(0).first)
        assertTrue(delivered.isEmpty())
    }

    // The order records answer an insert with its row id and an update with the rows changed; a half cent rounds up.
    @Test
    fun c_orderRecordsCountRowsAndPricesRoundHalfCentsUp() {
        val db = ChargeManager().database
        val first = db.insert("insert into notify_record(order_sn, status) values (?, ?)", "c-1", 0)
        // Row ids follow each other: the second insert's id is the first one's plus one.
        assertEquals(first + 1, db.insert("insert into notify_record(order_sn, status) values (?, ?)", "c-2", 0))
        assertEquals(1L, db.executeUpdate("update notify_record set status = ? where order_sn = ?", 1, "c-1"))
        // 1_005_000 is read at six decimal places as 1.005; the half cent rounds up to 1.01.
        assertEquals("1.01", formatScaled(1_005_000))
    }

    companion object {
        /**
         * Set by the first setUp; it lasts for the whole process.
         */
        private var registered = false
        /**
         * Kept in the companion so that the purchases collected through test a's callback are
         * still there in test b.
         */
        private val delivered = mutableListOf<Pair<Int, ResultType>>()
    }
}
