/*
 * start needs ActivityHolder.currentActivity to be set, or the !! throws. Calls to onFirebase made
 * before start are dropped, not kept.
 */
package com.ads

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Firebase Analytics for the SDK: started with the current activity; onFirebase runs a call on it
 * once started, and a failing call is reported.
 */
object AnalyticsHub {
    /**
     * Returns the object itself, so callers can write AnalyticsHub.instance.
     */
    val instance get() = this

    @Volatile
    private var analytics: FirebaseAnalytics? = null

    fun start() {
        analytics = FirebaseAnalytics.getInstance(ActivityHolder.currentActivity!!)
    }

    fun onFirebase(fn: (FirebaseAnalytics) -> Unit) {
        // Read once so the call uses a single instance even if start runs again.
        val a = analytics ?: return
        try {
            fn(a)
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }
}
