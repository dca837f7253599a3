/*
 * Sends one structured event and four error events through taskEvent. It checks that the server
 * got the event with its nested JSON intact, and that each distinct error message was logged once
 * under Crashlytics, though one of them was sent three times.
 */
package org.cocos2dx.javascript

import com.ads.SdkState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import sdkserver.SdkServer

@RunWith(RobolectricTestRunner::class)
class GameEventsTest {
    @Test
    fun taskEventReachesTheServerAndEachErrorIsRecordedOnce() {
        val server = SdkServer.get()
        GameRun()
        // takeIf turns a host that is not the server's yet into null, which keeps await polling.
        await { SdkState.hostName.value.takeIf { it == server.host() } }
        AppActivity.taskEvent("js_level", """{"tab_a":"3","more":{"lv":"12"}}""")
        repeat(3) { AppActivity.taskEvent("error", "level 12 failed") }
        AppActivity.taskEvent("error", "level 13 failed")

        // The event is sent after taskEvent returns, so it is polled for. Other events at this
        // path are skipped by their event field.
        val sent = await { server.receivedAt("/flowsdk/event").firstOrNull { it.fields["event"] == "js_level" } }
        val data = JSONObject(sent.fields["data"]!!)
        assertEquals("3", data.getString("tab_a"))
        assertEquals("12", data.getJSONObject("more").getString("lv"))
        val recorded = ShadowLog.getLogsForTag("Crashlytics").map { it.throwable?.message }
        assertEquals(1, recorded.count { it == "level 12 failed" })
        assertEquals(1, recorded.count { it == "level 13 failed" })
    }
}
