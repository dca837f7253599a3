package com.ads

import android.app.Activity
import android.content.Intent

object ActivityCallbacks {
    // Initializes the SDK when this object is first used
    init {
        Sdk.initialize()
    }

    @JvmStatic
    fun onCreate(activity: Activity) {
        EventDispatcher.broadcast(SdkEvent.OnCreate.ordinal, activity, true)
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        EventDispatcher.broadcast(SdkEvent.OnPause.ordinal, activity, true)
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        EventDispatcher.broadcast(SdkEvent.OnResume.ordinal, activity, true)
    }

    @JvmStatic
    fun onStop() {
        EventDispatcher.broadcast(SdkEvent.OnStop.ordinal, inMain = true)
    }

    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val msg = ActivityResultData(requestCode, resultCode, data)
        // The generic OnActivityResult event always goes out first; an event registered for this
        // request code follows.
        EventDispatcher.broadcast(SdkEvent.OnActivityResult.ordinal, msg, true)
        SdkHelper.eventMap[requestCode]?.let { ev ->
            EventDispatcher.broadcast(ev, msg, true)
            // Removed after one use, so a later result with the same request code gets only the
            // generic event.
            SdkHelper.eventMap.remove(requestCode)
        }
    }
}
