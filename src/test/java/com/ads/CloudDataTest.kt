package com.ads

import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdkserver.SdkServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloudDataTest {
    private val server = SdkServer.get()

    @Test
    fun dataReadDownloadsTheSavedFileUpToItsNativeFormat() {
        LoggedInUser.signIn("reader")
        val uid = SdkState.pipeline.userId!!
        // Before the user's data is ready, the read answers empty and asks nothing.
        SdkState.pipeline.readyFlow.value = false
        assertEquals(1 to "", LoggedInUser.call(Sdk::dataRead))
        SdkState.pipeline.readyFlow.value = true
        // Without a region the storage URLs can't be asked for; with one, storage2's request stops at its natively
        // encoded package field.
        assertEquals(0 to null, LoggedInUser.call(Sdk::dataRead))
        SdkState.pipeline.checkRegion("us", "US")
        assertEquals(0 to null, LoggedInUser.call(Sdk::dataRead))
        assertTrue(LoggedInUser.stoppedAt(UnsatisfiedLinkError::class, "SignedRequest"))
        assertTrue(server.receivedAt("/proxygo/sdk/user/storage2").isEmpty())

        // The storage URLs that storage2 handed out, as the cache keeps them: nothing stored yet reads empty.
        val expire = System.currentTimeMillis() / 1000 + 600
        val url = "https://${server.host()}/proxygo/sdk/user/storage2/file?id=reader&expire=$expire"
        Prefs.getInstance()!!.putString(CacheKeys.dataUrlKey(uid), """{"get_url":"$url&op=get","put_url":"$url&op=put","expire":$expire}""", true)
        assertEquals(1 to "", LoggedInUser.call(Sdk::dataRead))
        // A stored file is downloaded; reading it needs the absent native library.
        OkHttpClient().newCall(Request.Builder().url("$url&op=put").put("saved".toByteArray().toRequestBody()).build()).execute().close()
        Sdk.dataRead { _, _, _ -> }
        assertThrows(UnsatisfiedLinkError::class.java) { LoggedInUser.await { false } }
    }

    @Test
    fun dataSaveWantsALinkedAccountThenStopsAtTheNativeFileFormat() {
        val activity = LoggedInUser.signIn("saver")
        Sdk.dataSave("{\"level\":3}")
        assertTrue(LoggedInUser.reported.any { it.message == "DataSave,should link before" })
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("fb-token"))
        // Linked: the data is taken, and its encoding into the save file needs the absent native library.
        Sdk.dataSave("{\"level\":3}")
        LoggedInUser.await { LoggedInUser.stoppedAt(UnsatisfiedLinkError::class, "TmpFileUtils") }
        assertTrue(LoggedInUser.stoppedAt(UnsatisfiedLinkError::class, "TmpFileUtils"))
        assertFalse(File(activity.filesDir, "gdatav2_tmp#${SdkState.pipeline.userId}").exists())
        assertTrue(server.received.none { it.path.startsWith("/proxygo/sdk/user/storage2") })
    }
}
