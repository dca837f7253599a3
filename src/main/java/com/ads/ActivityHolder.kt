/*
 * Keeps the current Activity and ad ID in volatile shared fields, which are set through the
 * ErrorReporter extensions below.
 */
package com.ads

import android.app.Activity
import android.content.Context

object ActivityHolder {
    @Volatile
    var currentActivity: Activity? = null

    @Volatile
    var adId: String? = null

    /**
     * Throws if no Activity has been set yet.
     */
    val appContext: Context
        get() = currentActivity!!.applicationContext
}

fun ErrorReporter.setActivityAndInit(activity: Activity) {
    ActivityHolder.currentActivity = activity
    MmkvStore.initialize()
    NativeBridge.init()
}
fun ErrorReporter.setAdId(adId: String?) {
    ActivityHolder.adId = adId
}
