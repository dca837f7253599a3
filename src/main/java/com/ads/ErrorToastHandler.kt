/*
 * Result callback for PlatformSdk.submitRequest that toasts the message for any code other than 1
 * and ignores the payload.
 */
package com.ads

internal object ErrorToastHandler : Function3<Int, String, Any?, Unit> {
    override fun invoke(code: Int, message: String, payload: Any?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        if (code != 1) {
            UiHelper.showToast(message)
        }
    }
}
