/*
 * Shares a link through the Facebook message dialog and reports the outcome as one boolean.
 * shareLink builds the content, registers a ShareCallback on the shared callback manager, then
 * shows the dialog. The result arrives later through ShareCallback, or at once as false if the
 * dialog cannot show or anything throws.
 */
package com.ads

import android.net.Uri
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog

class FacebookShare {

    companion object {
        private val logger = Logger(FacebookShare::class)
    }

    fun shareLink(hashtag: String, url: String, callback: (success: Boolean) -> Unit) {
        try {
            val shareLinkContent = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))

            // An empty hashtag attaches none. Otherwise a leading # is added, so "sale" becomes
            // "#sale".
            if (hashtag.isNotEmpty()) {
                shareLinkContent.setShareHashtag(
                    ShareHashtag.Builder()
                        .setHashtag("#$hashtag")
                        .build()
                )
            }

            val shareDialog = MessageDialog(ActivityProvider.getActivity())
            // Registered before show so that this dialog's outcome is delivered to this call's
            // callback.
            shareDialog.registerCallback(
                CallbackManagerHolder.instance.getCallbackManager(),
                ShareCallback(callback)
            )

            val content = shareLinkContent.build()
            // When the dialog cannot show this content, the failure is logged and the caller gets
            // false straight away.
            if (shareDialog.canShow(content)) {
                shareDialog.show(content)
            } else {
                AdLogger.instance.logError(Exception(StringCipher.decoder.decode(byteArrayOf(), byteArrayOf())))
                callback(false)
            }
        } catch (e: Throwable) {
            AdLogger.instance.logError(e)
            callback(false)
        }
    }

    /**
     * Maps the three Facebook outcomes to the callback. Only success gives true; cancel and error
     * give false, and errors are also sent to AdLogger.
     */
    private class ShareCallback(private val callback: (success: Boolean) -> Unit) :
        FacebookCallback<Sharer.Result> {

        override fun onSuccess(result: Sharer.Result) {
            logger.i { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
            callback(true)
        }

        override fun onCancel() {
            logger.i { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
            callback(false)
        }

        override fun onError(error: FacebookException) {
            logger.e { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
            AdLogger.instance.logError(error)
            callback(false)
        }
    }


}
