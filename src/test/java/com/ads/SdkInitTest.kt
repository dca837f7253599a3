/*
 * Checks that Sdk.init, once ActivityCallbacks.onCreate has started the SDK, answers 1 and
 * "Success" with InitParams. The params are built from the app version passed to the call and from
 * the application's metadata. The metadata is set on the application's package info before the
 * activity is built, so the SDK finds it at start.
 */
package com.ads

import android.app.Activity
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SdkInitTest {
    @Test
    fun initRepliesWithItsParamsAfterOnCreate() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
            putString("Brandon_APP_ID", "app1")
            putString("Brandon_APP_KEY", "key1")
            // The leading "^" is not kept: this value becomes loginTypes "guest,fb".
            putString("Brandon_APP_PARAM1", "^guest,fb")
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityCallbacks.onCreate(activity)
        // Runs the work that onCreate posted to the main looper before init is called.
        ShadowLooper.idleMainLooper()

        var reply: Triple<Int, String, InitParams?>? = null
        Sdk.init("1.2.3") { ret, msg, params -> reply = Triple(ret, msg, params) }
        // The reply is only delivered when the looper runs.
        ShadowLooper.idleMainLooper()

        val (ret, msg, params) = reply!!
        assertEquals(1, ret)
        assertEquals("Success", msg)
        assertEquals("1.2.3", params!!.appv)
        assertEquals("key1", params.appKey)
        assertEquals("guest,fb", params.loginTypes)
    }
}
