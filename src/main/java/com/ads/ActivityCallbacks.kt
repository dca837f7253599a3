/*
 * Forwards host activity lifecycle and result callbacks to the SDK as events posted through
 * EventDispatcher2, each tagged with an SdkEvent ordinal and asking for main-thread delivery.
 */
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
        EventDispatcher2.post(SdkEvent.OnCreate.ordinal, activity, true)
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        EventDispatcher2.post(SdkEvent.OnPause.ordinal, activity, true)
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        EventDispatcher2.post(SdkEvent.OnResume.ordinal, activity, true)
    }

    @JvmStatic
    fun onStop() {
        EventDispatcher2.post(SdkEvent.OnStop.ordinal, inMain = true)
    }

    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val msg = OnActivityResultData(requestCode, resultCode, data)
        EventDispatcher2.post(SdkEvent.OnActivityResult.ordinal, msg, true)
        // A request code registered in eventMap also gets its own event, posted with the same
        // result data, and the entry is then removed so that mapping fires only once.
        eventMap[requestCode]?.let { ev ->
            EventDispatcher2.post(ev, msg, true)
            eventMap.remove(requestCode)
        }
    }
}
