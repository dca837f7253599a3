package org.cocos2dx.javascript

import android.content.pm.PackageInfo
import com.ads.Sdk
import com.google.android.play.core.review.ReviewManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestReviewTest {
    @Test
    fun requestReviewIsAnsweredThroughTheReviewFlowAndThroughTheStoreFallback() {
        val activity = GameRun().activity
        val replies = mutableListOf<Int>()
        // No Play Store app: the review flow fails; the call is still answered, so the next one is not held.
        Sdk.requestReview { ret, _, _ -> replies += ret }
        await { replies.takeIf { it.size == 1 } }

        ReviewManagerFactory.setUnavailable(IllegalStateException("no review library"))
        Sdk.requestReview { ret, _, _ -> replies += ret }
        await { replies.takeIf { it.size == 2 } }
        ReviewManagerFactory.setUnavailable(null)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=${activity.packageName}", store.dataString)

        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        Sdk.requestReview { ret, _, _ -> replies += ret }
        await { replies.takeIf { it.size == 3 } }
        assertEquals(listOf(0, 1, 1), replies)
    }
}
