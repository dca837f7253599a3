/*
 * Checks that a path event sent while the SDK has no host name is kept and sent once the host is
 * set. The activity gets the app id and key metadata, /flowsdk/start is sent with an empty host,
 * and then the host is set to the test server. The test then idles the looper a second at a time
 * until the server has the event, and expects it exactly once, with the app id added.
 */
package com.ads

import android.app.Activity
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sdkserver.SdkServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EventTrackerTest {
    @Test
    fun aReportThatGotNoAnswerIsSentAgainOnceTheServerIsKnown() {
        val server = SdkServer.get()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("Brandon_APP_ID", "1001"); putString("Brandon_APP_KEY", "key") }
        ErrorReporter.setActivityAndInit(activity)
        // The flow start goes out before Remote Config's api_url has named the server.
        SdkState.hostName.value = ""
        SdkState.tracker.sendPathEvent("/flowsdk/start", mapOf("f" to "1"))
        // A second of looper time lets the first send run while there is still no host.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        SdkState.hostName.value = server.host()

        // Up to 100 rounds of one looper second plus a 50 ms sleep; once the event has arrived,
        // the remaining rounds do nothing.
        repeat(100) {
            if (server.receivedAt("/flowsdk/start").isEmpty()) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                Thread.sleep(50)
            }
        }
        // single() also fails if the event was sent more than once.
        val sent = server.receivedAt("/flowsdk/start").single()
        assertEquals("1", sent.fields["f"])
        // app_id is not among the event's own fields; it comes from the application's metadata.
        assertEquals("1001", sent.fields["app_id"])
    }
}
