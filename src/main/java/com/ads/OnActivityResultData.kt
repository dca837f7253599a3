/*
 * Bundles the request code, result code and optional Intent of an activity result.
 */
package com.ads

import android.content.Intent

data class OnActivityResultData(
    val reqCode: Int,
    val respCode: Int,
    val intent: Intent?
)
