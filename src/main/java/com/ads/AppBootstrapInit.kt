/*
 * A no-argument function object whose call runs AppBootstrap.init, for places that take a
 * callback.
 */
package com.ads

internal object AppBootstrapInit : Function0<Unit> {
    override fun invoke() {
        AppBootstrap.init()
    }
}
