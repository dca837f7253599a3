/*
 * Forwards a release request to the shared SdkCore instance.
 */
package com.ads

object AdCleanup {
     fun release() {
        SdkCore.getInstance().release()
    }
}
