/*
 * Shares a link through the Facebook MessageDialog and reports the outcome through a single
 * Boolean callback. The callback receives true only on a successful share. It receives false on
 * cancel, on error, on content the dialog cannot show, or on any exception thrown while building
 * or showing the dialog. ShareCallback turns the SDK's three outcomes into that Boolean and
 * reports errors.
 */
package com.ads

import android.net.Uri
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog

class ShareDialogHelper {
    class ShareCallback(private val finish: Function1<Boolean, Unit>) : FacebookCallback<Sharer.Result> {
        override fun onSuccess(result: Sharer.Result) {
            logger.log { "invite success" }
            finish.invoke(true)
        }

        override fun onCancel() {
            logger.log { "invite cancel" }
            finish.invoke(false)
        }

        override fun onError(error: FacebookException) {
            logger.error { "invite error" }
            ErrorReporter.report(error)
            finish.invoke(false)
        }
    }

    fun shareLink(txt: String, url: String, finish: Function1<Boolean, Unit>) {
        try {
            val sb = ShareLinkContent.Builder()
            sb.setContentUrl(Uri.parse(url))
            // An empty txt adds no hashtag; otherwise "#" is prepended, e.g. "game" becomes
            // "#game".
            if (txt.length > 0) {
                sb.setShareHashtag(ShareHashtag.Builder().setHashtag("#" + txt).build())
            }
            val content = sb.build()
            val dialog = MessageDialog(ActivityHolder.currentActivity)
            dialog.registerCallback(CallbackManagerHolder.getCallbackManager(), ShareDialogHelper.ShareCallback(finish))
            // When the content is unsupported, finish receives false at once and show is never
            // called.
            if (!dialog.canShow(content)) {
                ErrorReporter.report(Exception("fb not support ShareLinkContent"))
                finish.invoke(false)
            } else {
                dialog.show(content)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            finish.invoke(false)
        }
    }

    companion object {
        /**
         * Log lines are tagged with FacebookLoginProvider's class.
         */
        private val logger = Logger(FacebookLoginProvider::class)
    }
}
