/*
 * Shows a rating or update prompt on the main thread, choosing between a notice dialog and an
 * update request.
 */
package com.ads

fun showRatingPrompt(force: Boolean, url: String?) {
    Delayer.postToMain {
        if (force) {
            var disUrl = url
            // A forced prompt without a url links to the current activity's Play Store page, so
            // currentActivity must be non-null.
            if (url.isNullOrEmpty()) {
                disUrl =
                    "https://play.google.com/store/apps/details?id=" + ActivityHolder.currentActivity!!.packageName
            }
            NoticeDialog(
                "",
                force,
                disUrl,
                true
            ).show()
        } else {
            if (url.isNullOrEmpty()) {
                // When the prompt is not forced and there is no url, it falls back to AppUpdater's
                // update request.
                AppUpdater().requestUpdate(force)
            } else {
                NoticeDialog(
                    "",
                    force,
                    url,
                    true
                ).show()
            }
        }
    }
}
