/*
 * start builds the app-events logger for the current activity. If no activity is current, or the
 * call fails, the error is reported and the previous logger stays in place.
 */
package com.ads

import com.facebook.appevents.AppEventsLogger

/**
 * Facebook app events for the SDK: start makes the logger for the current activity.
 */
object FeatureSession {
    val instance get() = this

    @Volatile
    private var logger: AppEventsLogger? = null

    fun start() {
        try {
            logger = AppEventsLogger.newLogger(ActivityHolder.currentActivity!!)
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }
}
