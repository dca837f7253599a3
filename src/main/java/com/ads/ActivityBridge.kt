/*
 * Bridges calls to Android activities and sharing. pickFile registers a dispatcher request and
 * launches a typed intent for result under request code 6003. shareLink reports the share outcome
 * under the caller's code as 1 for success or 0 otherwise.
 */
package com.ads

import android.content.Intent

class ActivityBridge(
    val host: SyncController2,
) {
    fun pickFile(label: String, value: String, code: Int) {
        val request = CallDispatcher.getQueue().post { _, _, _ ->
            CallDispatcher.postWithFlag(code, 1, true)
        }
        UiHelper.runSafely(request) {
            val intent = Intent(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            intent.setType(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
            intent.putExtra(StringDecoder.decode(byteArrayOf(), byteArrayOf()), value)
            // The mapping is stored before startActivityForResult so that a result arriving for
            // 6003 can find its request.
            UiHelper.putMapping(6003, request)
            ActivityProvider.getActivity().startActivityForResult(intent, 6003)
            CallDispatcher.postWithFlag(request, true)
        }
    }

    fun shareLink(link: String, title: String, code: Int) {
        FacebookShare().shareLink(link, title) { success ->
            CallDispatcher.postWithFlag(code, if (success) 1 else 0)
        }
    }
}
