/*
 * Wraps one URL string, with a constant tag for logging.
 */
package com.ads

data class GuardVideoAdWebView(
    val url: String
) {
    companion object { const val TAG = "flow_guard_web" }
}
