package com.ads

import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdkserver.SdkServer

/** The storage dialog's save and load buttons, as they run on the GL thread (LocalStorageBridge). */
@RunWith(RobolectricTestRunner::class)
class StorageDialogTest {
    @Test
    fun saveStopsAtTheHiddenTableAndLoadAtTheHiddenGlThreadCall() {
        LoggedInUser.signIn("player")
        var saved: Int? = null
        LocalStorageBridge.glTransferSave({ saved = it }, false)
        // The engine's localStorage table is read through a hidden field name: nothing is saved.
        assertNull(saved)
        assertTrue(LoggedInUser.stoppedAt(NoSuchFieldException::class, "LocalStorageBridge"))
        assertTrue(SdkServer.get().received.none { it.path.startsWith("/proxygo/sdk/user/storage2") })

        // Load: the read answers (empty, the user's data not being ready) and the player is asked; the answer goes
        // back to the GL thread through a hidden class name.
        SdkState.pipeline.readyFlow.value = false
        var confirm: ((Boolean) -> Unit)? = null
        LocalStorageBridge.glTransferLoad({ confirm = it }) {}
        LoggedInUser.await { confirm != null }
        assertThrows(ClassNotFoundException::class.java) { confirm!!(true) }
    }
}
