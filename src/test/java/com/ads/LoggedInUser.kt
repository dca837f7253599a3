/*
 * Gives tests a logged-in user on one shared SDK. The first signIn starts the SDK through
 * ActivityCallbacks.onCreate and waits up to 20 s for the device login. Every signIn then points
 * the error reporter at the activity, signs in to Firebase as the uid, clears the pipeline and
 * runs the SDK's custom token login until a token is present. call turns a callback-style Sdk call
 * into its (code, data) answer by idling the main looper through await. reported gathers every
 * error the SDK logs, across all sign-ins.
 */
package com.ads

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseTokens
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import sdkserver.SdkServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

/**
 * Where the data, leaderboard, social and user tests begin: the app starts as it does (the activity's onCreate: the
 * SDK registers its handlers, starts and logs the device in), then the user signs in to Firebase and the SDK's own
 * login ("token": the Firebase user) logs the user in, whose user-info answer gives the SDK token. The SDK's host is the
 * SDK server stand-in.
 */
internal object LoggedInUser {
    /** What the SDK reported to its error handler (Crashlytics in the app). */
    val reported = CopyOnWriteArrayList<Throwable>()
    /**
     * Being in an object, the flag holds for the whole process, so the SDK starts once across all
     * tests.
     */
    private var started = false

    fun signIn(uid: String, app: Activity? = null): Activity {
        val activity = app ?: Robolectric.buildActivity(Activity::class.java).setup().get()
        SdkServer.get()
        if (!started) {
            started = true
            // The game's activity (app) has started the SDK itself.
            if (app == null) ActivityCallbacks.onCreate(activity)
            await(20000) { SdkState.pipeline.loginType == "device" && SdkState.pipeline.token != null }
        }
        ErrorReporter.setActivityAndInit(activity)
        // A new handler is set on every signIn, but all of them append to the same reported list.
        ErrorReporter.setHandler(object : ErrorReportHandler {
            override fun logError(throwable: Throwable) {
                reported += throwable
            }

            override fun log(message: String) = Unit
        })
        FirebaseAuth.getInstance().signInWithCustomToken(FirebaseTokens.mintCustomToken(uid))
        // Clearing drops the previous user's token, so the wait below ends only on the token of
        // the new login.
        SdkState.pipeline.clear()
        call<LoginResult> { Sdk.customLoginToken(it) }
        await { SdkState.pipeline.token != null }
        return activity
    }

    /** Whether a [type] error (or cause) was reported from inside the com.ads class [owner]. */
    fun stoppedAt(type: KClass<out Throwable>, owner: String) = reported.any { e ->
        generateSequence(e) { it.cause }.any { c -> type.isInstance(c) && c.stackTrace.any { it.className.startsWith("com.ads.$owner") } }
    }

    /** Runs the main looper (where answers arrive) until [done], for at most [millis]. */
    fun await(millis: Long = 5000, done: () -> Boolean) {
        // On timeout await just returns; callers check their own condition afterwards.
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
        // null when no answer came within the default 5 s.
        return answer
    }
}
