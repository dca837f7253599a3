/*
 * Holds one lazily created Facebook CallbackManager for the whole process and forwards activity
 * results to it.
 */
package com.ads

import com.facebook.CallbackManager

object CallbackManagerHolder {
    @JvmField
    @Volatile
    var callbackManager: CallbackManager? = null

    fun onActivityResult(data: OnActivityResultData) {
        // Results that arrive before any manager exists are dropped, and errors from the manager
        // are reported instead of thrown.
        val cm = callbackManager ?: return
        try {
            cm.onActivityResult(data.reqCode, data.respCode, data.intent)
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    fun getCallbackManager(): CallbackManager {
        val instance = callbackManager
        if (instance == null) {
            // The field is re-read under the lock so that two racing threads cannot each create a
            // manager.
            synchronized(this) {
                val instance2 = callbackManager
                if (instance2 == null) {
                    return CallbackManager.Factory.create().also { callbackManager = it }
                }
                return instance2
            }
        }
        return instance
    }
}
