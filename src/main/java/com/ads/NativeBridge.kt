/*
 * Loads the SDK's native library and declares the external functions implemented in it.
 */
package com.ads

import android.content.Context
import com.getkeepsafe.relinker.ReLinker
import io.github.aakira.napier.Napier

object NativeBridge {
    @JvmStatic
    fun init() {
        try {
            // A failed load is only logged, so a later call to any external function here throws
            // UnsatisfiedLinkError.
            ReLinker.loadLibrary(ActivityHolder.currentActivity, AppConfig2.sdkName)
        } catch (e: Throwable) {
            Napier.e(e, NativeBridge::class.simpleName) { "loadLibrary fail" }
        }
    }

    @JvmStatic
    external fun data2File(data: String, tmpPath: String): String

    @JvmStatic
    external fun file2Data(tmpPath: String): Array<String>

    @JvmStatic
    external fun encode(context: Context, text: String): String

    @JvmStatic
    external fun decode(text: String): String
}
