package com.ads

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseTokens
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sdkserver.SdkServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

/**
 * Where the data, leaderboard, social and user tests begin: behind the login, which stops at its integrity check
 * (the absent native library). The app starts as it does (the activity's onCreate: the SDK registers its handlers
 * and starts), the test signs the user in itself (Firebase and the SDK's user session) and sends the Login state,
 * and the SDK's host is the SDK server stand-in.
 */
internal object LoggedInUser {
    /** What the SDK reported to its error handler (Crashlytics in the app). */
    val reported = CopyOnWriteArrayList<Throwable>()
    private var started = false

    fun signIn(uid: String, appParam1: String? = null, app: Activity? = null): Activity {
        val activity = app ?: Robolectric.buildActivity(Activity::class.java).setup().get()
        appParam1?.let {
            shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
                .applicationInfo!!.metaData.putString("Brandon_APP_PARAM1", it)
        }
        if (!started) {
            started = true
            // The game's activity (app) has started the SDK itself.
            if (app == null) ActivityCallbacks.onCreate(activity)
            ShadowLooper.idleMainLooper()
            EventDispatcher2.dispatch(SdkEvent.Login.ordinal, 1, true)
        }
        ErrorReporter.setActivityAndInit(activity)
        ErrorReporter.setHandler(object : Logger3 {
            override fun logError(throwable: Throwable) {
                reported += throwable
            }

            override fun log(message: String) = Unit
        })
        SdkState.hostName.value = SdkServer.get().host()
        FirebaseAuth.getInstance().signInWithCustomToken(FirebaseTokens.mintCustomToken(uid))
        SdkState.pipeline.clear()
        SdkState.pipeline.tryLogin(UserSession.encode(uid), true, AuthController.getUserInfo()!!, "guest")
        SdkState.pipeline.tokenRef.value = "token-$uid"
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** Whether a [type] error (or cause) was reported from inside the com.ads class [owner]. */
    fun stoppedAt(type: KClass<out Throwable>, owner: String) = reported.any { e ->
        generateSequence(e) { it.cause }.any { c -> type.isInstance(c) && c.stackTrace.any { it.className.startsWith("com.ads.$owner") } }
    }

    /** Runs the main looper (where answers arrive) until [done], for at most [millis]. */
    fun await(millis: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(20)
        }
    }

    /** The answer (code, data) of an Sdk call that takes a (code, message, data) callback. */
    fun <T> call(start: ((Int, String, T?) -> Unit) -> Unit): Pair<Int, T?>? {
        var answer: Pair<Int, T?>? = null
        start { code, _, data -> answer = code to data }
        await { answer != null }
        return answer
    }
}
