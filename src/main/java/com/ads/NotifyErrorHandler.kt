/*
 * Progress callback for PlatformSdk.showPrivacy that toasts the given message unless the code is
 * 1, in which case it toasts the COMPLETED event name.
 */
package com.ads

internal object NotifyErrorHandler : Function3<Int, String, Any?, Unit> {
    override fun invoke(p1: Int, p2: String, p3: Any?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        if (p1 != 1) {
            UiHelper.showToast(p2)
        } else {
            UiHelper.showToast(resolveName(EventKind.COMPLETED))
        }
    }
}
