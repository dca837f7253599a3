/*
 * The receiver's methods default to doing nothing, so createEventListeners' one receiver handles
 * only Reg and Login. AdRevenue and AdClick reach it and are dropped. Both handled events go to
 * Firebase carrying just the sign-in method; UserId and UserRegTime are not sent.
 */
package com.ads

import android.os.Bundle

/** The analytics events that EventDispatcher fans out to each analytics service. */
enum class AnalyticsEvent { Reg, Login, AdRevenue, AdClick }

/** The fields of an analytics event. */
enum class EventParam { UserId, UserMethod, UserRegTime }

/** One analytics service's receiver of the events (createEventListeners). */
interface AnalyticsReceiver {
    fun onReg(map: Map<EventParam, Any?>) {}
    fun onLogin(map: Map<EventParam, Any?>) {}
    fun onAdRevenue(map: Map<EventParam, Any?>) {}
    fun onAdClick(map: Map<EventParam, Any?>) {}
}

/** Firebase Analytics gets sign-ups and logins, with the sign-in method. */
fun createEventListeners(): List<AnalyticsReceiver> = listOf(object : AnalyticsReceiver {
    override fun onReg(map: Map<EventParam, Any?>) = log("sign_up", map)
    override fun onLogin(map: Map<EventParam, Any?>) = log("login", map)

    // Before AnalyticsHub.start, onFirebase returns without running this, so the event is lost
    // rather than queued.
    private fun log(name: String, map: Map<EventParam, Any?>) = AnalyticsHub.instance.onFirebase {
        it.logEvent(name, Bundle().apply {
            putString("method", map[EventParam.UserMethod]?.toString())
        })
    }
})
