/*
 * Reads the decor view's root insets, which are null until the view is attached, and formats them
 * in the order left, top, right, bottom.
 */
package com.ads

import android.app.Activity
import android.os.Build
import android.view.WindowInsets

/**
 * The system bars' insets of an activity's window, "left,top,right,bottom" in pixels; "0,0,0,0"
 * before the window is laid out.
 */
object InsetsHelper {
    fun getInsets(activity: Activity): String {
        val root = activity.window?.decorView?.rootWindowInsets ?: return "0,0,0,0"
        // From API 30 on, the system bars are read ignoring visibility, so hidden bars still
        // count. Older releases fall back to the deprecated system window insets.
        return if (Build.VERSION.SDK_INT >= 30) {
            val i = root.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            "${i.left},${i.top},${i.right},${i.bottom}"
        } else {
            @Suppress("DEPRECATION")
            "${root.systemWindowInsetLeft},${root.systemWindowInsetTop},${root.systemWindowInsetRight},${root.systemWindowInsetBottom}"
        }
    }
}
