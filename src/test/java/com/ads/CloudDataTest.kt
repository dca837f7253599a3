/*
 * Checks cloud save for a signed-in user. A read answers empty while the pipeline is not ready,
 * and also when nothing is stored. A save is refused until a Facebook credential is linked. After
 * a linked save, the data reads back by downloading the file. LoggedInUser supplies the sign-in,
 * call and await helpers, and the test server records the upload as a PUT.
 */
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
    fun savedDataReadsBackThroughTheSaveFileAndStorage2() {
        LoggedInUser.signIn("saver")
        // Before the user's data is ready, the read answers empty and asks nothing.
        SdkState.pipeline.readyFlow.value = false
        // Answer pair: code 1 with an empty string.
        assertEquals(1 to "", LoggedInUser.call(Sdk::dataRead))
        SdkState.pipeline.readyFlow.value = true
        // The user's region (from the user info) names where the storage URLs are asked for: nothing stored yet reads empty.
        assertEquals(1 to "", LoggedInUser.call(Sdk::dataRead))

        Sdk.dataSave("{\"level\":3}")
        // This save comes before any Facebook credential, so it is reported to the error handler
        // and not uploaded.
        assertTrue(LoggedInUser.reported.any { it.message == "DataSave,should link before" })
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("fb-token"))
        Sdk.dataSave("{\"level\":3}")
        // The second save is the one that uploads; waiting for the PUT makes sure the file exists
        // before it is read.
        LoggedInUser.await { server.received.any { it.method == "PUT" } }
        // A fresh start holds no storage URLs in memory: the read takes them from the cache and downloads the file.
        StorageUrlHolder.pendingRef.value = null
        // Clearing the pending reference forces the read to take the URLs from the cache.
        assertEquals(1 to "{\"level\":3}", LoggedInUser.call(Sdk::dataRead))
    }
}
