/*
 * Opens the storage dialog for a signed-in player who may use storage, then taps save and load and
 * checks where each stops. Save stops on a NoSuchFieldException in LocalStorageBridge before any
 * storage2 upload. Load stops, after the player confirms, on a ClassNotFoundException. Each tap is
 * followed by a wait for a task queued on the GL thread.
 */
package org.cocos2dx.javascript

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.ads.LoggedInUser
import com.ads.SdkState
import org.cocos2dx.javascript.ui.StorageViewFragment
import org.cocos2dx.javascript.ui.UIManager
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import sdkserver.SdkServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The game's storage dialog (storage()): its save and load buttons run LocalStorageBridge on the GL thread. */
@RunWith(RobolectricTestRunner::class)
class StorageViewTest {
    @Test
    fun saveStopsAtTheHiddenTableAndLoadAsksThenStopsAtTheHiddenGlThreadCall() {
        SdkServer.get()
        val app = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        LoggedInUser.signIn("player", app = app)
        // PurchasesTest sees this flag set when storage_train is granted; here it is set directly.
        AppActivity.shouldStorageTrain = true
        AppActivity.storage()
        // The dialog fragment is added under an empty tag, which is how it is looked up here.
        LoggedInUser.await { app.fragmentManager.findFragmentByTag("") != null }
        val dialog = (app.fragmentManager.findFragmentByTag("") as StorageViewFragment).view!!
        fun click(button: String) {
            dialog.findViewById<View>(UIManager.getID(app, button))!!.performClick()
            // Waits up to 5 s for a task queued on the GL thread behind the tap's work, so that
            // work has had its turn before the checks.
            CountDownLatch(1).also { done -> app.runOnGLThread { done.countDown() } }.await(5, TimeUnit.SECONDS)
        }

        // Save: the engine's localStorage table is read through a hidden field name, so nothing is uploaded.
        click("btn_storage_save")
        assertTrue(LoggedInUser.stoppedAt(NoSuchFieldException::class, "LocalStorageBridge"))
        assertTrue(SdkServer.get().received.none { it.path.startsWith("/proxygo/sdk/user/storage2") })

        // Load: the read answers (empty, the user's data not being ready yet) and the player is asked.
        SdkState.pipeline.readyFlow.value = false
        click("btn_storage_load")
        LoggedInUser.await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Yes: the restore goes back to the GL thread through a hidden class name.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A condition that never holds keeps LoggedInUser.await going, so the test passes only
        // when it throws ClassNotFoundException.
        assertThrows(ClassNotFoundException::class.java) { LoggedInUser.await { false } }
    }
}
