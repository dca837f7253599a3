/*
 * Drives app startup for the SDK: initialize binds error reporting to the given activity,
 * registers lifecycle handlers, starts analytics and crash logging, caches the advertising id off
 * the main thread and then starts the ad networks on the main thread. onSessionStart resets
 * session tracking and gathers ids and tokens into SdkState.settings. The remaining request
 * methods answer through EventDispatcher2, usually with the caller's event code and a 1 or 0
 * result. Most work reads the foreground activity from ActivityHolder, so these calls expect an
 * activity to be current when they run and when their callbacks fire.
 */
package com.ads

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.ironsource.mediationsdk.IronSource
import com.safedk.android.utils.Logger
import io.github.aakira.napier.Napier

/**
 * The handler passed in is used only to supply the error message formatter installed during
 * initialize.
 */
class AppStartupManager(val manager: InitEventHandler) {
    /**
     * Read again on each access, so async callbacks see whichever activity ActivityHolder holds
     * when they run, not the one current when they were registered.
     */
    private val currentActivity: Activity? get() = ActivityHolder.currentActivity

    fun isEnabled(): Boolean {
        return AdConfig.enabled
    }

    /**
     * Session tracking is reset and a feature session started before any ids are collected, then
     * the AppsFlyer and Firebase instance ids are written to SdkState.settings from their
     * callbacks.
     */
    fun onSessionStart(data: InitOptions) {
        SessionTracker.instance.reset()
        FeatureSession.instance.start()
        SessionTracker.instance.onAppsFlyer {
            SdkState.settings.appsFlyerUid = it.getAppsFlyerUID(currentActivity!!)
        }
        AnalyticsHub.instance.onFirebase {
            // The user property name comes from decrypting a stored key, and its value is the
            // second part of the first-open info.
            val second = decrypt(AnalyticsKeys.secondKey)
            it.setUserProperty(
                second,
                FlowReporter.getFirstOpenInfo().second
            )
            val result = it.appInstanceId
            // result.result is read only inside the success listener, where the task is known to
            // hold the id.
            result.addOnSuccessListener {
                SdkState.settings.instanceId = result.result
            }
        }

        PushTokenManager.instance.requestToken()

        // The token fetch and the flow-start report run after the callbacks above are registered,
        // not after they fire.
        fetchInstallationToken()
        FlowReporter.reportFlowStart()
    }

    fun shouldSkip(): Boolean {
        return false;
    }

    fun trackEvent(event: Int) {
        SessionTracker.instance.track(event)
    }

    fun getRemoteString(k: String): String {
        return FirebaseRemoteConfig.getInstance().getString(k)
    }

    /**
     * Answers the caller's event with 1 when fetch-and-activate succeeds and 0 when it fails, with
     * fetches throttled to one per 720 seconds (12 minutes) and each timing out after 60 seconds.
     */
    fun fetchRemoteConfig(event: Int) {
        try {
            val configSettings = FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(720L)
                .setFetchTimeoutInSeconds(60L).build()
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings)
            // The listener is bound to currentActivity as an Activity, so Tasks removes it once
            // that activity stops and no result is dispatched then.
            FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener(currentActivity!!) { task ->
                    reportRequestResult(event, task)
                }
        } catch (t: Throwable) {
            // A failure thrown while setting up the fetch, such as a missing activity, is reported
            // and answered with 0, the same as a failed fetch.
            ErrorReporter.report(t)
            EventDispatcher2.dispatch(
                event, 0
            )
        }
    }

    /**
     * Shows the in-app review flow and answers SdkEvent.RequestView with a 1 or 0 flag and a
     * ResultText ordinal.
     */
    fun requestReview() {
        try {
            val manager = ReviewManagerFactory.create(currentActivity!!)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener(
                { task ->
                    if (task.isSuccessful) {
                        val reviewInfo = task.result
                        // Success is dispatched when the flow completes, whether or not the user
                        // left a review. If the request fails, the exception is reported and the
                        // call is answered with Fail.
                        manager.launchReviewFlow(currentActivity!!, reviewInfo)
                            .addOnCompleteListener(
                                { _ ->
                                    EventDispatcher2.dispatch(
                                        SdkEvent.RequestView.ordinal, 1, ResultText.Success.ordinal
                                    )
                                })
                    } else {
                        ErrorReporter.report(task.exception!!)
                        EventDispatcher2.dispatch(SdkEvent.RequestView.ordinal, 0, ResultText.Fail.ordinal)
                    }
                }
            )
        } catch (e: Throwable) {
            // If setting up the review throws synchronously, the app's store page is opened in the
            // Play Store app instead and the request is still answered with Success.
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + currentActivity!!.packageName
                )
            )
            intent.setPackage("com.android.vending")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivitySafely(currentActivity!!, intent)
            EventDispatcher2.dispatch(
                SdkEvent.RequestView.ordinal, 1, ResultText.Success.ordinal
            )
        }
    }

    /**
     * An update check runs on every resume, while IronSource hears about the resume only when the
     * argument is an Activity.
     */
    fun onResume(data: Any?) {
        AppUpdater().checkUpdate()
        if (data is Activity) {
            IronSource.onResume(data)
        }
    }

    /**
     * Registered once in initialize, it routes activity-result and pause events from the
     * dispatcher through its adapters and declares no typed listeners.
     */
    class LifecycleHandler : AdRegistry {
        override fun getTypedListeners(): List<EventObserver<*>> {
            return emptyList()
        }

        fun onActivityResult(e: Int, obj: OnActivityResultData, context: EventHandlerContext) {
            Napier.d { "onActivityResult - ${obj}" }
            CallbackManagerHolder.onActivityResult(obj)
        }

        fun onPause(e: Int, activity: Activity, context: EventHandlerContext) {
            IronSource.onPause(activity)
        }

        override fun getAdapters(): List<EventStep<*, *>> {
            // Each adapter pairs an SdkEvent ordinal with a handler whose payload type matches
            // what is dispatched for that event.
            return listOf(
                PairEventHandler<OnActivityResultData>(SdkEvent.OnActivityResult.ordinal, ::onActivityResult),
                PairEventHandler<Activity>(SdkEvent.OnPause.ordinal, ::onPause)
            )
        }
    }

    /**
     * Asks for the installation token without forcing a refresh; the outcome is only logged, and
     * synchronous errors go to ErrorReporter.
     */
    fun fetchInstallationToken() {
        try {
            FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(::logInstallationToken)
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    fun initialize(data: Any?) {
        // Throws ClassCastException unless data is an Activity.
        val activity = data as Activity
        // ErrorReporter is set up first, so failures in the later startup steps can already be
        // reported.
        ErrorReporter.setActivityAndInit(activity)
        activity.application.registerActivityLifecycleCallbacks(SdkCore.activityCallbacks)

        // The lifecycle handler is registered before OnBecomeActive is dispatched.
        EventDispatcher2.registry.register(LifecycleHandler())
        EventDispatcher2.dispatch(SdkEvent.OnBecomeActive.ordinal, null, true)


        SdkState.pipeline.start()

        // Crashlytics and Firebase Analytics both receive the same user id from SdkState.settings.
        FirebaseCrashlytics.getInstance().setUserId(SdkState.settings.userId)

        AnalyticsHub.instance.start()
        AnalyticsHub.instance.onFirebase {
            it.setUserId(SdkState.settings.userId)
        }
        // From here on, ErrorReporter forwards exceptions and log messages to Crashlytics.
        ErrorReporter.setHandler(object : ErrorReportHandler {
            override fun logError(t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }

            override fun log(msg: String) {
                FirebaseCrashlytics.getInstance().log(msg)
            }
        })

        ErrorReporter.setMessageFormatter(manager.getErrorNameMapper())

        // A cached advertising id is applied at once, so error reports carry it before the fresh
        // lookup below finishes.
        val cacheAdId = MmkvStore.getInstance()!!.getString(CacheKeys.adIdKey)
        if (cacheAdId != null) {
            Napier.d { "ad_id = ${cacheAdId}" }
            ErrorReporter.setAdId(cacheAdId)
        }
        // The advertising id lookup blocks, so it runs on the pool; a non-null id updates
        // settings, error reporting and the cache, and a null id leaves them unchanged.
        Delayer.postToPool {
            try {
                AdvertisingIdClient.getAdvertisingIdInfo(currentActivity!!).also {
                    val id = it.id
                    if (id != null) {
                        SdkState.settings.advertisingId = id
                        ErrorReporter.setAdId(id)
                        MmkvStore.getInstance()!!.putString(CacheKeys.adIdKey, id)
                    }
                }
            } catch (e: Throwable) {
                ErrorReporter.report(e)
            }
        }

        // From now on, ad config reads its remote values through Firebase Remote Config.
        AdConfig.remoteConfigGetter = {
            getRemoteString(it)
        }

        // The ad networks start on the main thread in this order, and each preload call is skipped
        // when its config or proxy is null.
        Delayer.postToMain {
            MaxPlatform.initSdk()

            AdsManager.initialize()

            IronSourceAds.initialize()
            GuardConfigManager.initMBridge()

            VideoPlatformAdapter.adConfig?.preloadOptions()
            PlatformProxy.instance?.preloadOptions()
        }
    }

    /**
     * When AdConfig.enabled is false the callback runs immediately; otherwise it runs only after
     * the registered check answers true.
     */
    fun runIfConsented(fn: () -> Unit) {
        if (isEnabled()) {
            // Quits the app when the registered check reports false
            checkWhiteDevice(EventDispatcher2.registry.register { _: Int, r: Boolean, _: EventHandlerContext ->
                if (r) {
                    fn()
                } else {
                    System.exit(1)
                }
            })
        } else {
            fn()
        }
    }

    companion object {

        private fun startActivitySafely(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            // A null intent is ignored after the log line is written.
            if (intent == null) return
            activity.startActivity(intent)
        }

        private fun reportRequestResult(event: Int, task: Task<*>) {
            // Answers under the caller's event code with 1 on success and 0 otherwise, including
            // for a cancelled task.
            if (task.isSuccessful) {
                EventDispatcher2.dispatch(
                    event, 1
                )
            } else {
                EventDispatcher2.dispatch(
                    event, 0
                )
            }
        }

        private fun logInstallationToken(task: Task<*>) {
            // Only the outcome is logged, and none of the branches writes the token itself.
            if (task.isSuccessful && task.result != null) {
                Napier.i { "Installation auth token received" }
            } else if (task.exception != null) {
                Napier.i { "Installation auth token msg:" + task.exception!!.message }
            } else {
                Napier.i { "Installation auth token not msg" }
            }
        }
    }

}
