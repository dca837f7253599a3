/*
 * Conversion data arrives through the listener. Calls to track made before that queue their event
 * id, and deliver stores the data and flushes the queue; after that, track dispatches at once.
 * Both are synchronized, so an id is either queued and then flushed, or dispatched with the stored
 * data. A failure delivers null and still counts as known.
 */
package com.ads

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib

/**
 * AppsFlyer for the SDK (AppStartupManager's SessionTracker): reset starts it with the app's AF dev
 * key; the install's conversion data goes to every event id that track was given (AFConversion),
 * null when AppsFlyer could not tell.
 */
class SessionTracker {
    private var conversion: Map<String, Any>? = null
    private var known = false
    private val waiting = mutableListOf<Int>()

    private val listener = object : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) = deliver(conversionData)
        override fun onConversionDataFail(error: String?) = deliver(null)
        override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) = Unit
        override fun onAttributionFailure(error: String?) = Unit
    }

    fun reset() {
        onAppsFlyer {
            // Needs ActivityHolder.currentActivity to be set. A throw, including one from the !!,
            // is reported by onAppsFlyer instead of escaping.
            it.init(SdkState.session.afDevKey, listener, ActivityHolder.currentActivity!!)
            it.start(ActivityHolder.currentActivity!!)
        }
    }

    fun onAppsFlyer(fn: (AppsFlyerLib) -> Unit) {
        try {
            fn(AppsFlyerLib.getInstance())
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    @Synchronized
    fun track(event: Int) {
        if (known) EventDispatcher2.dispatch(event, conversion) else waiting += event
    }

    @Synchronized
    private fun deliver(data: Map<String, Any>?) {
        conversion = data
        known = true
        // A second delivery replaces the stored data but dispatches to no one, since nothing is
        // queued once known is true.
        waiting.forEach { EventDispatcher2.dispatch(it, data) }
        waiting.clear()
    }

    companion object {
        val instance = SessionTracker()
    }
}
