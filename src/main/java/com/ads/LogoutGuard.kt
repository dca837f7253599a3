/*
 * Reference-counts logins and loading requests, so that with overlapping calls only the first
 * start and the last end take effect.
 */
package com.ads

import kotlinx.atomicfu.atomic

// 外部无法使用
internal object LogoutGuard {

    private val loginCounter = atomic(0)

    fun trackLogin(isLogged: Boolean) {
        if (isLogged) {
            // Only the first login clears the CanLogout state. The logout that brings the count
            // back to 0 dispatches CanLogout.
            if (loginCounter.getAndIncrement() == 0) {
                EventDispatcher2.instance().removeStates(
                    SdkEvent.CanLogout.ordinal,
                )
            }
        } else {
            if (loginCounter.decrementAndGet() == 0) {
                EventDispatcher2.dispatch(
                    SdkEvent.CanLogout.ordinal,
                )
            }
        }
    }

    private val loadingCounter = atomic(0)

    fun trackLoading(show: Boolean) {
        if (show) {
            if (loadingCounter.getAndIncrement() == 0) {
                showPanelText()
            }
        } else {
            // Each hide must pair with a show. For example, two shows followed by two hides open
            // the panel once and dismiss it on the second hide.
            if (loadingCounter.decrementAndGet() == 0) {
                dismissDialog()
            }
        }
    }
}
