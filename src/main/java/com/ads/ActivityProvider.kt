/*
 * Keeps the current activity and a marker string loaded from MMKV, and derives isReady from
 * whether the process name contains that marker. Until a marker is set, isReady reports false.
 */
package com.ads

import android.app.Activity
import kotlinx.atomicfu.atomic

object ActivityProvider {
    @Volatile
    var activity: Activity? = null

    @Volatile
    var marker: String? = null

    private val initialized = atomic<Boolean?>(null)

    // Computed once from the marker and cached afterwards
    val isReady: Boolean
        get() {
            // A cached answer wins, so calling setMarker after the first computed result no longer
            // changes isReady.
            initialized.value?.let { return it }
            // With no marker yet, the false is not cached, so a later call still computes the
            // answer.
            val current = marker ?: return false
            val ready = AppConfig.processName.contains(current)
            initialized.value = ready
            return ready
        }

    /**
     * Stores the activity, initializes storage and loads the saved marker.
     *
     * @param activity The activity instance
     */
    fun initialize(logger: AdLogger, activity: Activity) {
        this.activity = activity
        // The store must be set up before getInstance is read below.
        MmkvStore.initialize()
        AppState.init()

        marker = MmkvStore.getInstance().getString(StringDecoder.instance.decode(byteArrayOf(), byteArrayOf())) ?: ""
    }

    fun setMarker(logger: AdLogger, marker: String) {
        this.marker = marker
    }

    fun getMarker(logger: AdLogger): String? {
        return marker
    }
}
