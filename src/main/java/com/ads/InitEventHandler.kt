/*
 * Routes SDK lifecycle and request events to the handler methods listed in getAdapters, then
 * reports each result through EventDispatcher2.dispatch with a 1/0 flag and a ResultText ordinal.
 * Instance flags record whether onCreate and init have already run, whether remote config has
 * arrived, and whether the A/B test already waited for it. callInit starts the remote config
 * fetch. onRemoteConfig later copies the fetched keys into SdkState. callAbTestConfig waits once
 * for that fetch when it has not yet completed.
 */
package com.ads

class InitEventHandler : AdRegistry {
    private val startupManager = AppStartupManager(this)
    private var created = false
    private var callInitDone = false
    private var afConversion: AfConversionData? = null
    private var remoteConfigReady = false
    private var abTestRequested = false
      /**
       * Maps a result code to ResultText by ordinal. Any index outside the enum, such as -1 or one
       * past the last value, throws and falls back to Unknown before localization.
       */
      fun getErrorNameMapper(): (Int) -> String = { code ->
        val result = try {
            ResultText.values()[code]
        } catch (e: Throwable) {
            ResultText.Unknown
        }
        getLocalizedText(result)
    }

    override fun getTypedListeners(): List<EventObserver<*>> = emptyList()

    /**
     * Each entry binds an SdkEvent ordinal to a handler. Init is declared with requireStates on
     * OnCreate and OnBecomeActive, AFConversion on Init, and AbTestConfig on RemoteConfig.
     */
    override fun getAdapters(): List<EventStep<*, *>> {
        return listOf(
            PairEventHandler<Any>(SdkEvent.OnCreate.ordinal, ::onCreate),
            PairEventHandler<Any>(SdkEvent.OnResume.ordinal, ::onResume),
            CallbackHandler<InitOptions>(SdkEvent.Init.ordinal, ::callInit).requireStates(SdkEvent.OnCreate.ordinal, SdkEvent.OnBecomeActive.ordinal),
            CallbackHandler<Unit>(SdkEvent.AFConversion.ordinal, ::callAFConversion).requireStates(SdkEvent.Init.ordinal),
            PairEventHandler<Int>(SdkEvent.RemoteConfig.ordinal, ::onRemoteConfig),
            CallbackHandler<Unit>(SdkEvent.AbTestConfig.ordinal, ::callAbTestConfig).requireStates(SdkEvent.RemoteConfig.ordinal),
            CallbackHandler<Unit>(SdkEvent.RequestView.ordinal, ::callRequestReview)
        )
    }

    fun callAbTestConfig(event: Int, data: Unit, context: EventHandlerContext) {
        // Merges js_content first and ab_content second, so on a duplicate key the ab_content
        // value wins because putAll overwrites it.
        val complete: () -> Unit = {
            val jsBalance = startupManager.getRemoteString("js_content")
            val abTest = startupManager.getRemoteString("ab_content")
            val combined = parseJsonMap(jsBalance)
            combined.putAll(parseJsonMap(abTest))
            logger.info { "callAbTestConfig,data=$combined" }
            EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal, combined)
        }

        // Wait for the remote config once before reporting the A/B test values
        if (!abTestRequested && !remoteConfigReady) {
            // The flag is set before the fetch, so only the first call waits. A later call goes
            // straight to complete, even if that fetch is still pending.
            abTestRequested = true
              // The queued callback posts the fetch result as a RemoteConfig event, so
              // onRemoteConfig still applies the values, and only then reports the A/B data.
              val callback  = context.eventQueue.enqueue { _, data: Int, _ ->
                EventDispatcher2.post(SdkEvent.RemoteConfig.ordinal, data, true)
                complete()
            }
            startupManager.fetchRemoteConfig(callback)
        } else {
            complete()
        }
    }

    fun onCreate(event: Int, data: Any?, context: EventHandlerContext) {
        logger.debug { "onCreate - " + isDebuggable() + " - " + SdkState.startTime }
        // A second onCreate is reported as an error and ignored, so initialize, cleanup and
        // auto-start run at most once per instance.
        if (created) {
            ErrorReporter.report(Exception("duplicate onCreate"))
            return
        }
        created = true
        startupManager.initialize(data)
        AdCleanup.release()
        // Auto-start runs on the pool: AutoStartLauncher calls Sdk.init, and a successful result
        // chains into Sdk.login.
        if (SdkState.session.autoStart) {
            Delayer.postToPool { AutoStartLauncher.initSdk() }
        }
    }

    fun callInit(event: Int, data: InitOptions, context: EventHandlerContext) {
        logger.debug { "callInit,inited=$callInitDone" }
        // Builds the reply from current settings. initialized is true only on the android platform
        // with SdkState.initialized set. callInitDone is set only here, so if runIfConsented never
        // runs this, later calls repeat the setup branch.
        val complete: () -> Unit = {
            val platform = PlatformLocale.PLATFORM
            val sdkKey = SdkState.settings.sdkKey
            val appVersion = data.appv
            val appKey = SdkState.settings.appKey
            val deviceId = SdkState.settings.deviceId
            val loginTypes = SdkState.session.getChannelList().joinToString(",")
            val isDebuggable = isDebuggable()
            val initialized = PlatformLocale.PLATFORM == "android" && SdkState.initialized.value
            val params = InitParams(
                platform,
                sdkKey,
                appVersion,
                appKey,
                deviceId,
                loginTypes,
                isDebuggable,
                initialized,
                false
            )
            callInitDone = true
            logger.debug { "callInit,inited=$callInitDone,data=$params" }
            EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal, params)
        }

        // First-time setup stores the app version and region flag, starts the session, records the
        // enabled state and requests remote config tagged with the RemoteConfig ordinal. The reply
        // is held back until runIfConsented invokes complete.
        if (!callInitDone) {
            SdkState.settings.setAppVersion(data.appv)
            SdkState.started.value = data.useRegion
            startupManager.onSessionStart(data)
            SdkState.initialized.value = startupManager.isEnabled()
            startupManager.fetchRemoteConfig(SdkEvent.RemoteConfig.ordinal)
            startupManager.runIfConsented(complete)
        } else {
            complete()
        }
    }

    fun callAFConversion(event: Int, data: Unit, context: EventHandlerContext) {
        // Lookup order is the in-memory field, then the persisted JSON, then a tracking request.
        val cached = afConversion
        if (cached != null) {
            EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal, cached)
            return
        }
        val storage = MmkvStore.getInstance()!!
        // An empty stored string, or one that AfConversionData.parse rejects, falls through to the
        // tracking request.
        storage.getString(CacheKeys.afConversion)?.takeIf { it.isNotEmpty() }?.let { json ->
            AfConversionData.parse(json)?.let {
                EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal, it)
                return
            }
        }
        val handler  = EventDispatcher2.eventQueue().enqueue<Map<String, Any>?> { _, result, _ ->
            if (result == null) {
                EventDispatcher2.dispatch(event, 0, ResultText.Fail.ordinal)
                return@enqueue
            }
            // Missing keys become empty strings. For example, a result without "campaign" yields
            // campaign "".
            val mediaSource = (result["media_source"] ?: "").toString()
            val campaign = (result["campaign"] ?: "").toString()
            val sub1 = (result["af_sub1"] ?: "").toString()
            val sub2 = (result["af_sub2"] ?: "").toString()
            val conversionData = AfConversionData(mediaSource, campaign, sub1, sub2)
            logger.debug { "callAFConversion,data1=$result" }
            // Stores conversionData.toString() under the same cache key that the earlier branch
            // reads back through AfConversionData.parse.
            MmkvStore.getInstance()!!.putString(CacheKeys.afConversion, conversionData.toString())
            EventDispatcher2.dispatch(
                SdkEvent.AFConversion.ordinal,
                1,
                ResultText.Success.ordinal,
                conversionData
            )
        }
        startupManager.trackEvent(handler)
    }

    fun onRemoteConfig(event: Int, data: Int, context: EventHandlerContext) {
        // Only data == 1 marks the config ready. Any other value still applies whatever remote
        // strings are currently available.
        if (data == 1) {
            remoteConfigReady = true
        }

        val updateConfig = startupManager.getRemoteString("update").trim()
        if (updateConfig.isNotEmpty()) {
            // The first field must be exactly "1" to pass true, and the optional second field is
            // passed through. For example, "1,abc" gives (true, "abc") and "0" gives (false,
            // null).
            val parts = updateConfig.split(',')
            showRatingPrompt(parts[0] == "1", parts.getOrNull(1))
        }

        val apiUrl = startupManager.getRemoteString("api_url").trim()
        if (apiUrl.isNotEmpty()) {
            SdkState.hostName.value = apiUrl
        }

        val loginTypes = startupManager.getRemoteString("login_types")
        if (loginTypes.isNotEmpty()) {
            val channels = AppConfig.ChannelParser.parse(loginTypes)
            if (channels.isNotEmpty()) {
                SdkState.session.setChannels(channels)
            }
        }

        val abId = startupManager.getRemoteString("ab_id")
        if (abId.isNotEmpty()) {
            SdkState.settings.setAbId(abId)
        }

        // These three flags are true only for the exact string "1". Anything else, including an
        // empty value, resets them to false on every call.
        SdkState.skipThirdAdRevenue.value = startupManager.getRemoteString("skip_third_adrevenue") == "1"

        ErrorReporterState.runtimeLogEnabled.value = startupManager.getRemoteString("enable_push_runtime_log") == "1"

        SdkState.ready.value = startupManager.getRemoteString("ad_guard_skip") == "1"

        val adGuardUrl = startupManager.getRemoteString("ad_guard_wv_url")
        // Only an http or https URL replaces the stored value. Any other string leaves the
        // previous URL in place.
        if (adGuardUrl.startsWith("http://") || adGuardUrl.startsWith("https://")) {
            SdkState.adGuardUrl.value = adGuardUrl
        }
    }

    /**
     * Returns an empty map for null, empty or non-object input. Entries whose toStringOrNull
     * result is null are dropped.
     */
    private fun parseJsonMap(json: String?): MutableMap<String, String> {
        val result = mutableMapOf<String, String>()
        if (json.isNullOrEmpty()) return result
        val obj = JsonUtils.asJsonObject(json) ?: return result
        for ((k, v) in obj.entries) {
            toStringOrNull(v)?.let { result[k] = it }
        }
        return result
    }

    fun callRequestReview(event: Int, data: Unit, context: EventHandlerContext) {
        startupManager.requestReview()
    }

    fun onResume(event: Int, data: Any?, context: EventHandlerContext) {
        logger.debug { "onResume" }
        startupManager.onResume(data)
        context.eventQueue.requireStates(event)
    }

    private object AutoStartLauncher {
        fun initSdk() {
            val appKey = SdkState.settings.appKey
            Sdk.init(appKey, AutoStartInitCallback::onInitResult)
        }
    }

    private object AutoStartInitCallback {
        /**
         * Login is attempted only when init returns 1. Other codes are just logged.
         */
        fun onInitResult(ret: Int, msg: String, data: InitParams?) {
            logger.debug { "autoStart init callback, ret:$ret, msg:$msg" }
            if (ret == 1) {
                Sdk.login(AutoStartLoginCallback::onLoginResult, null)
            }
        }
    }

    private object AutoStartLoginCallback {
        /**
         * The login result is only logged and does not feed back into this handler.
         */
        fun onLoginResult(ret: Int, msg: String, data: LoginResult2?) {
            logger.debug { "autoStart login callback, ret:$ret, msg:$msg" }
        }
    }

    companion object {
        private val logger = Logger(InitEventHandler::class)
    }
}
