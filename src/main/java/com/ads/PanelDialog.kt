/*
 * A static field keeps one panel for each activity. dialog returns that panel while the current
 * activity owns it, and otherwise builds a new one for the current activity. updateMessage shows
 * the message line only for non-empty text.
 */
package com.ads

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The SDK's loading panel: a spinner, and a message when one is given, shown over the current
 * activity while a call such as a charge runs. It cannot be dismissed by the user.
 */
class PanelDialog(activity: Activity) : Dialog(activity) {
    private val message = TextView(activity).apply { visibility = View.GONE }

    init {
        setOwnerActivity(activity)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Padding is in raw pixels, 48 on each side, so it is not scaled by screen density.
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(activity))
            addView(message)
        })
    }

    fun updateMessage(text: String?) {
        message.text = text ?: ""
        message.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        private var current: PanelDialog? = null

        /**
         * The panel of the current activity.
         */
        val dialog: PanelDialog
            get() {
                // Throws if no activity is current.
                val activity = ActivityHolder.currentActivity!!
                // Owners are compared by identity, so a recreated activity gets a new panel, and
                // the field then holds the new one.
                return current?.takeIf { it.ownerActivity === activity }
                    ?: PanelDialog(activity).also { current = it }
            }
    }
}
