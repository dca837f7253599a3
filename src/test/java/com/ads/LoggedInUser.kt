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
 * (the absent native library). The test signs the user in itself (Firebase and the SDK's user session), registers
 * the handlers as mainSDKInit does, sends the Login state, and points the SDK at the SDK server stand-in.
 */
internal object LoggedInUser {
    /** What the SDK reported to its error handler (Crashlytics in the app). */
    val reported = CopyOnWriteArrayList<Throwable>()
    private var registered = false

    fun signIn(uid: String, appParam1: String? = null): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        appParam1?.let {
            shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
                .applicationInfo!!.metaData.putString("Brandon_APP_PARAM1", it)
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
        if (!registered) {
            registered = true
            EventDispatcher2.registry.register(LoginEventHandler(), DataManager(), LeaderboardManager(), SocialManager())
            EventDispatcher2.dispatch(SdkEvent.Login.ordinal, 1, true)
        }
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

    /** The answer (code, data) to a call of [code] with [payload] (Unit: a fetch), as Sdk's calls send them. */
    fun <T> call(code: SdkEvent, payload: Any? = Unit): Pair<Int, T?>? {
        var answer: Pair<Int, T?>? = null
        val fn = { ret: Int, _: String, data: T? -> answer = ret to data }
        if (payload == Unit) EventDispatcher2.fetch(code.ordinal, fn) else EventDispatcher2.request(code.ordinal, payload, fn)
        await { answer != null }
        return answer
    }
}
