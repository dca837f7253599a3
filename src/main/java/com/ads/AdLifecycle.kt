/*
 * Every hook forwards to ActivityCallbacks. resume and pause pass the activity, stop passes
 * nothing, and activityResult passes the request code, result code and intent unchanged. Only
 * attach does more: it records the activity and sets up the store first.
 */
package com.ads

import android.app.Activity
import android.content.Intent

/**
 * The game activity's life cycle, handed to the SDK (the facade the activity uses) through
 * ActivityCallbacks' hooks; the first call starts the SDK.
 */
object AdLifecycle {
    @JvmStatic
    fun attach(sdk: BridgeFacade, activity: Activity) {
        // The game reads MMKV right after attaching, while the SDK's own start-up (which sets up
        // its store with the activity) is still queued on the main thread: the store is set up
        // here first.
        ActivityHolder.currentActivity = activity
        MmkvStore.initialize()
        // Runs last so the callbacks see both the recorded activity and a ready store.
        ActivityCallbacks.onCreate(activity)
    }

    @JvmStatic
    fun resume(sdk: BridgeFacade, activity: Activity) = ActivityCallbacks.onResume(activity)

    @JvmStatic
    fun pause(sdk: BridgeFacade, activity: Activity) = ActivityCallbacks.onPause(activity)

    @JvmStatic
    fun stop(sdk: BridgeFacade) = ActivityCallbacks.onStop()

    @JvmStatic
    fun activityResult(sdk: BridgeFacade, requestCode: Int, resultCode: Int, data: Intent?) =
        ActivityCallbacks.onActivityResult(requestCode, resultCode, data)
}
