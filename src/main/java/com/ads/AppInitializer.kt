/*
 * Runs app startup in two stages. initOnActivity binds the current activity, registers lifecycle
 * tracking, sets crash and analytics user ids, routes logger output to Crashlytics and a log
 * buffer, and schedules session-id and SDK setup; initAll then starts attribution, analytics,
 * referrer, messaging-token and consent work. Remote Config values activated by fetchRemoteConfig
 * are read through getRemoteString to set a URL override and raise flags on RemoteConfig, and to
 * choose between in-app review and a store intent. Outcomes are reported as CallDispatcher posts
 * carrying an action ordinal, a 0/1 value and an EventKind ordinal.
 */
package com.ads

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.appsflyer.AppsFlyerLib
import io.github.aakira.napier.Napier

class AppInitializer(val state: RemoteConfigController) {

    fun supports(): Boolean = false

    /**
     * Decides which branch runIfEnabled takes.
     */
    fun isEnabled(): Boolean { return RemoteConfig.loggingEnabled }

    @Suppress("UNUSED_PARAMETER")
    fun ignore(payload: Any?) { }

    /**
     * getToken(false) does not force a refresh, so a cached token may be returned. The result
     * arrives later in logInstallationToken, and anything thrown while starting the request is
     * logged and swallowed so startup continues.
     */
    fun fetchInstallationToken() {
        try {
            FirebaseInstallations.getInstance()
                .getToken(false)
                .addOnCompleteListener(::logInstallationToken)
        } catch (t: Throwable) {
            AdLogger.logError(t)
        }
    }

    fun configureRemoteConfig() {
        // A 720-second minimum interval means fetches within 12 minutes of the last one are served
        // from cache; each fetch gives up after 60 seconds.
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(720L)
            .setFetchTimeoutInSeconds(60L)
            .build()
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(settings)
    }

    /**
     * Reads only the last activated Remote Config values, so it should run after fetchRemoteConfig
     * completes; before that, defaults or older values apply.
     */
    fun applyFeatureFlags() {
        val tokenUrl = getRemoteString(q6.a(byteArrayOf(), byteArrayOf()))
        // Remote Config returns an empty string for a missing key, so an absent value falls back
        // to AppConfig.fallbackValue.
        val resolvedUrl = tokenUrl.ifEmpty { AppConfig.fallbackValue }
        DnsOverride.setOverride(AppGraph.tokenHolder.value, resolvedUrl)

        // Each flag is only ever set to true here, so once raised it stays on for the process even
        // if the remote value later changes.
        if (q6.a.a(byteArrayOf(59), byteArrayOf(10)) == getRemoteString(q6.a.a(byteArrayOf(), byteArrayOf()))) {
            Napier.d { q6.a(byteArrayOf(), byteArrayOf()) }
            RemoteConfig.trackingEnabled = true
        }
        if (q6.a.a(byteArrayOf(), byteArrayOf()) == getRemoteString(q6.a.a(byteArrayOf(), byteArrayOf()))) {
            Napier.d { q6.a(byteArrayOf(), byteArrayOf()) }
            RemoteConfig.crashReportingEnabled = true
        }
        if (q6.a.a(byteArrayOf(), byteArrayOf()) == getRemoteString(q6.a.a(byteArrayOf(), byteArrayOf()))) {
            Napier.d { q6.a(byteArrayOf(), byteArrayOf()) }
            RemoteConfig.testMode = true
        }
    }

    /**
     * The store listing opens when the remote value equals the expected one, or when the in-app
     * request could not be started; otherwise the review flow alone runs.
     */
    fun promptReview() {
        val expected = q6.a(byteArrayOf(), byteArrayOf())
        if (expected != FirebaseRemoteConfig.getInstance().getString(q6.a.a(byteArrayOf(), byteArrayOf(10)))) {
            if (tryRequestReview()) return
        }
        openStoreListing()
    }

    /**
     * Starts an in-app review request. Returns false if it could not be started.
     */
    fun tryRequestReview(): Boolean {
        return try {
            // Creating the manager needs an activity; if currentActivity() throws, the catch
            // returns false and promptReview falls back to the store listing.
            val reviewManager = ReviewManagerFactory.create(ActivityProvider.currentActivity())
            val flow = reviewManager.requestReviewFlow()
            flow.addOnCompleteListener { startReviewFlow(reviewManager, it) }
            // True only means the request was started; the review outcome arrives later through
            // startReviewFlow.
            true
        } catch (t: Throwable) {
            AdLogger.logError(t)
            false
        }
    }

    private fun startReviewFlow(reviewManager: ReviewManager, task: Task<ReviewInfo>) {
        // A failed request still reports the review as closed, so the caller waiting on REVIEW
        // always gets a post.
        if (!task.isSuccessful) {
            AdLogger.logError(task.exception)
            onClosed()
            return
        }
        val reviewInfo = task.result
        // Uses the activity current when the request completes, which may differ from the one that
        // started it.
        val flow = reviewManager.launchReviewFlow(ActivityProvider.currentActivity(), reviewInfo)
        flow.addOnCompleteListener(::onReviewFlowComplete)
    }

    /**
     * Launches an intent for this package as a fallback and reports the review as closed.
     */
    fun openStoreListing() {
        val intent = Intent(q6.a(byteArrayOf(), byteArrayOf())).apply {
            // The URI is a fixed prefix followed by the current activity's package name, and the
            // intent is limited to one package; NEW_TASK is added to the intent flags.
            data = Uri.parse(q6.a.a(byteArrayOf(), byteArrayOf(10)) + ActivityProvider.currentActivity().packageName)
            setPackage(q6.a.a(byteArrayOf(), byteArrayOf()))
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ActivityProvider.activity.startActivity(intent)
        onClosed()
    }

    private fun onClosed() {
        // Every review path ends here with value 1 and SUCCESS, so the caller sees the same result
        // whether the review showed, failed or fell back.
        CallDispatcher.post(Action.REVIEW.ordinal, 1, EventKind.SUCCESS.ordinal)
    }

    /**
     * Given to ConsentManager as a callback that discards the consent result.
     */
    private object NoOpBooleanCallback : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) { }
        fun onFlag(p1: Boolean) { }
    }

    fun initOnActivity(context: Any) {
        // A non-Activity argument throws ClassCastException here, before any setup runs.
        val activity = context as Activity
        ActivityProvider.initialize(AdLogger, activity)
        activity.application.registerActivityLifecycleCallbacks(AppLifecycleTracker.getInstance())
        CallDispatcher.post(Action.ACTIVITY_STARTED.ordinal, success = true)
        AppGraph.repository().initialize()

        FirebaseCrashlytics.getInstance().setUserId(AppGraph.userIds().userId)

        FirebaseReporter.getInstance().start()
        FirebaseReporter.getInstance().runSafely(UserIdSetter)

        // Installed after FirebaseReporter starts, so errors logged earlier in this method are not
        // forwarded to Crashlytics by this listener.
        AdLogger.setLogListener(object : LogListener {
            override fun recordError(e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            override fun log(s: String) {
                LogBuffer.append(s)
            }
        })

        // Session-id work runs on a pool thread, while SDK initialisation is posted to the main
        // thread.
        Delayer.postToPool { SessionIdSetter.invoke() }
        Delayer.postToMain { InitSdks.invoke() }
    }

    fun initAll(payload: AccountState) {
        // AppsFlyer is initialised before AppsFlyerIdListener reads its UID a few calls later.
        AttributionTracker.getInstance().initAppsFlyer()
        FacebookEventLogger.getInstance().initLogger()
        AttributionTracker.getInstance().runSafely(AppsFlyerIdListener)
        FirebaseReporter.getInstance().runSafely(AnalyticsSetup)
        InstallReferrerTracker().scheduleConnect()
        FcmTokenHolder.getInstance().fetchToken()
        fetchInstallationToken()
        SyncControl.sendConsentEvent()
        ConsentManager.requestConsent(NoOpBooleanCallback)
    }

    fun createModule(): RequestModule { return EventModule() }

    /**
     * When enabled, function runs only if the dispatched report succeeds; a failure ends the
     * process with exit code 1. runStartupCheck is called straight after sending, so in that
     * branch it may run before function.
     */
    fun runIfEnabled(function: () -> Unit) {
        if (isEnabled()) {
            val request = CallDispatcher.queue.post { _: Int, success: Boolean, _: ValueHolder ->
                if (success) function() else System.exit(1)
            }
            AppInfo.sendAdReport(request)
        } else {
            function()
        }
        Bootstrap.runStartupCheck()
    }

    fun fetchRemoteConfig(successCode: Int, extra: Any?, sourceToken: ValueHolder) {
        try {
            FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener(ActivityProvider.currentActivity()) { onRemoteConfigFetched(successCode, it) }
        } catch (t: Throwable) {
            AdLogger.logError(t)
            CallDispatcher.post(successCode, 0, EventKind.FAILURE.ordinal)
        }
    }

    private fun onRemoteConfigFetched(successCode: Int, task: Task<Boolean>) {
        // isSuccessful is true even when fetchAndActivate yields false, which happens when no
        // newer values were activated; both post 1 and SUCCESS.
        if (task.isSuccessful) {
            CallDispatcher.post(successCode, 1, EventKind.SUCCESS.ordinal)
        } else {
            CallDispatcher.post(successCode, 0, EventKind.FAILURE.ordinal)
        }
    }

    fun getRemoteString(key: String): String {
        return FirebaseRemoteConfig.getInstance().getString(key)
    }

    private fun onReviewFlowComplete(task: Task<Void>) {
        // Reports the review as closed whatever the flow's outcome.
        onClosed()
    }

    /**
     * Sets the analytics user id and also stores the same id as a user property.
     */
    private object UserIdSetter : Function1<FirebaseAnalytics, Unit> {
        override fun invoke(analytics: FirebaseAnalytics) {
            analytics.setUserId(AppGraph.userIds().userId)
            analytics.setUserProperty(q6.a.a(byteArrayOf(), byteArrayOf(10)), AppGraph.userIds().userId)
        }
    }

    private object SessionIdSetter : Function0<Unit> {
        override fun invoke() {
            // A null key skips all three updates.
            val sessionId = AppInfo.key() ?: return
            AppGraph.userIds().updateSessionId(sessionId)
            ActivityProvider.setMarker(AdLogger, sessionId)
            KeyValueStore.getInstance().put(q6.a(byteArrayOf(), byteArrayOf()), sessionId)
        }
    }

    private object InitSdks : Function0<Unit> {
        override fun invoke() { initSdks() }
    }

    private object AnalyticsSetup : Function1<FirebaseAnalytics, Unit> {
        override fun invoke(analytics: FirebaseAnalytics) {
            val instanceIdTask = analytics.appInstanceId
            instanceIdTask.addOnSuccessListener {
                // The result is read inside the success listener, where the task has completed,
                // and APP_INSTANCE_ID is posted only after the id is stored.
                AppGraph.userIds().updateAppInstanceId(instanceIdTask.result)
                CallDispatcher.post(Action.APP_INSTANCE_ID.ordinal, success = true)
            }
        }
    }

    private object AppsFlyerIdListener : Function1<AppsFlyerLib, Unit> {
        override fun invoke(appsFlyerLib: AppsFlyerLib) {
            val appsFlyerId = appsFlyerLib.getAppsFlyerUID(ActivityProvider.currentActivity())
            AppGraph.userIds().updateAppsFlyerId(appsFlyerId)
        }
    }

    private object FallbackMessage : Function0<String> {
        override fun invoke(): String = q6.a(byteArrayOf(), byteArrayOf())
    }

    private fun logInstallationToken(task: Task<InstallationTokenResult>) {
        // Three cases are logged: a token result, an exception message, or the fallback text when
        // neither exists.
        if (task.isSuccessful && task.result != null) {
            // The installation auth token is a credential and is not written to the log.
            Napier.i { q6.a(byteArrayOf(), byteArrayOf()) }
        } else if (task.exception != null) {
            Napier.i { q6.a(byteArrayOf(), byteArrayOf()) + task.exception?.message }
        } else {
            Napier.i { FallbackMessage.invoke() }
        }
    }

    /**
     * Has no subscribers and maps LOG_EVENT and CHECK_CONFIG to the handlers below.
     */
    private class EventModule : RequestModule {

        override fun subscribers(): List<Subscriber<*>> { return emptyList() }

        override fun entries(): List<ListEntry<*, *>> {
            return listOf(
                ActionEntry<EventData>(Action.LOG_EVENT.ordinal, ::logEvent),
                ActionEntry<Any?>(Action.CHECK_CONFIG.ordinal, ::checkConfig)
            )
        }

        fun logEvent(eventType: Int, event: EventData, sourceToken: ValueHolder) {
            Napier.d { q6.a(byteArrayOf(), byteArrayOf()) + event }
            // The event is logged before dispatch, so it appears even if dispatch fails.
            EventDispatcher.dispatch(event)
        }

        @Suppress("UNUSED_PARAMETER")
        fun checkConfig(eventType: Int, extra: Any?, sourceToken: ValueHolder) {
            val debugMode = FirebaseRemoteConfig.getInstance().getString(q6.a(byteArrayOf(), byteArrayOf()))
            // A new RemoteAction is created and run on each matching check.
            if (debugMode == q6.a.a(byteArrayOf(59), byteArrayOf(10))) RemoteAction().run()
        }
    }
}
