package com.ads

internal object ClearSessionRef : Function0<Unit> {
    override fun invoke() {
        AppBootstrap.init()
    }
}
