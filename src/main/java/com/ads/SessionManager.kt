/*
 * Manages the sign-in, sign-out and token-fetch flows as request handlers for CallDispatcher, each
 * waiting on an earlier event (INIT, SIGN_OUT_ENABLED, SIGN_IN). Sign-in goes through loadSession,
 * which either republishes the stored session through publishState or hands off to ActionTracker,
 * StreamSubscriber or SyncManager. saveSession reports account details to EventTracker and
 * AnalyticsDispatcher. SdkState.prefs and the CallDispatcher queue hold the state these methods
 * share.
 */
package com.ads

class SessionManager : BatchProvider {
    /**
     * Receives this instance; refresh calls its signOut and dispatchRequest registers request ids
     * with it.
     */
    private val cacheController = AuthRepository(this)
    private val moduleHandler = CommandHandler(this)
    private val registry = PageLoader()

    fun getCacheController() = cacheController

    companion object {
        val logger = Logger(SessionManager::class)
    }

    fun saveSession(id:String?, name:String?, signedIn: Boolean?){
        val prefs  = SdkState.prefs
        // The pair's first value is a millisecond timestamp, compared against currentTimeMillis
        // below; when its second value is false, the timestamp is added to the account map as a
        // string.
        val expiry  = prefs.getExpiry()
        val accountInfo = mapOf(
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to id,
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to prefs.getPhotoUrlValue(),
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to  prefs.getAccountId(),
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to LocaleInfo.getLocaleTag(),
        ).toMutableMap()
        if(!expiry.second)
            accountInfo[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = expiry.first.toString()

        EventTracker.logBasic(SdkState.getAppId(), StringDecoder.decode(byteArrayOf(), byteArrayOf()), mapOf(StringDecoder.decode(byteArrayOf(), byteArrayOf()) to StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) to accountInfo),false)
        // A second event is reported while the stored timestamp is less than a day old
        if(System.currentTimeMillis() - expiry.first <= (1000*60*60*24))
            // The window is 86,400,000 ms, so a timestamp 23 hours old sends this event and one 25
            // hours old does not. The event works on a copy that sets name under one key and drops
            // another, leaving accountInfo unchanged.
            EventTracker.logBasic(SdkState.getAppId(),StringDecoder.decode(byteArrayOf(), byteArrayOf()), mapOf(StringDecoder.decode(byteArrayOf(), byteArrayOf()) to StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf()) to accountInfo.toMutableMap().apply{this[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = name; remove(StringDecoder.decode(byteArrayOf(), byteArrayOf())) }),false)
        val enc = Labels.toKey(prefs.getDisplayName() ?: "")
        // Without an explicit value, the first sign-in of this user is detected through the stored flag
        val signIn = signedIn ?: !MmkvStore.getInstance().getBoolean(enc)
        val params = mapOf(
            ParamKey.DISPLAY_NAME to prefs.getDisplayName(),
            ParamKey.NAME to name,
            ParamKey.EXPIRY to expiry
        )
        // The flag is written only after FIRST_LOGIN is tracked, so later calls with a null
        // signedIn report LOGIN for the same key.
        if(signIn) {
            AnalyticsDispatcher.track(EventType2.FIRST_LOGIN, params)
            MmkvStore.getInstance().putBoolean(enc,true)
        }
        else
            AnalyticsDispatcher.track(EventType2.LOGIN, params)
    }

    override fun getOptionalItems() = emptyList<Subscriber<*>    >()

    /**
     * Wipes all stored prefs, then resets the queue entries for the SIGN_IN and SESSION ordinals.
     */
    fun clearState(){
        with(SdkState.prefs) {
            clear()
        }
        CallDispatcher.getQueue().reset(EventType.SIGN_IN.ordinal, EventType.SESSION.ordinal)
    }

    /**
     * Passed to the SIGN_IN CallbackRequest and forwards its boolean to AdScheduler.setInProgress.
     */
    object FlagReference : (Boolean) -> Unit {
        override fun invoke(p1: Boolean) {
            AdScheduler.setInProgress(p1)
        }
    }

    /**
     * Signs out the current account before clearing prefs, then signs out cacheController and
     * posts SUCCESS with value 1 under the given state.
     */
    fun refresh(@FlowState state: Int, user: Any?, context: RequestContext) {
        AuthRepository.Companion2.currentAccount()?.signOut()
        clearState()
        cacheController.signOut()
        CallDispatcher.postRequest(state,1, ErrorCode.SUCCESS.ordinal)
    }

    /**
     * On error the callback posts FAILED with value 0 and logs the error. On success it loads a
     * page from the result under the same state. The returned request id is registered with
     * cacheController.
     */
    fun dispatchRequest(@FlowState state: Int, user: Any?, context: RequestContext) {
        logger.info { StringDecoder.decode(byteArrayOf(), byteArrayOf()) }
        val requestId = CallDispatcher.getQueue().post(
            ) { _ , (result, error) , _  ->
                if (error != null) {
                    CallDispatcher.postRequest(state, 0, ErrorCode.FAILED.ordinal, null)
                    AdLogger.instance.logError(error)
                    return@post
                }
                logger.log {StringDecoder.decode(byteArrayOf(), byteArrayOf()) + result}
                PageLoader2().loadPage(result, state)
            }
        cacheController.registerRequest(requestId)
    }

    fun loadSession(
        @FlowState signId: Int,
        signedInWith: String?,
        sessionManager: RequestContext
    ) {
        logger.log { StringDecoder.decode(byteArrayOf(), byteArrayOf()) }
        // An already signed-in user skips every provider step; the stored session is published and
        // the method stops.
        if(SdkState.prefs.isSignedIn()){
            logger.warn { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + SdkState.prefs.getDisplayName() }
            publishState()
            return
        }
        var wasManual = true
        var type = signedInWith
        // A null type, or one equal to the decoded marker, first checks for a current account; if
        // one exists, tracking takes over and the method returns.
        if(type == null || type == StringDecoder.decode(byteArrayOf(), byteArrayOf())) {
            val account = AuthRepository.Companion2.currentAccount()
            logger.log { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + account?.getEmail()}
            if (account != null) {
                ActionTracker(this).track(account,StringDecoder.decode(byteArrayOf(), byteArrayOf()))
                return
            }
            // With no account and the marker type, NO_ACCOUNT is posted through sendCommand(0).
            if (type == StringDecoder.decode(byteArrayOf(), byteArrayOf())) {
                sendCommand(0)
                return
            }
        }
        // Example: signedInWith is null and there is no account, so the first configured provider
        // is used and wasManual becomes false.
        if(type == null) {
            type = SdkState.settings.getSignInProviders().firstOrNull()
            wasManual = false
        }
        // An unknown provider value or an empty provider list leads to SyncManager instead.
        val provider = if(type != null) ProviderType.fromValue(type) else null
        if(provider != null) {
            StreamSubscriber(this,provider).onStateChanged(wasManual)
        } else SyncManager(this).sync(wasManual)
        return
    }

    override fun buildHandlers(): MutableList<RequestBatch<*, *>> {
        // Posted before the handlers are built; the SIGN_OUT handler depends on this event.
        CallDispatcher.postWithFlag(EventType.SIGN_OUT_ENABLED.ordinal, flag = true)
        return mutableListOf(
            CallbackRequest(
                state = EventType.SIGN_IN.ordinal,
                ::loadSession,
                FlagReference
            ).dependsOn(
                EventType.INIT.ordinal
            ),
            RequestQueue(
                EventType.SIGN_OUT.ordinal,
                callback = ::refresh
            ).dependsOn(EventType.SIGN_OUT_ENABLED.ordinal),
            RequestQueue(
                EventType.FETCH_TOKEN.ordinal,
                callback = ::dispatchRequest
            ).dependsOn(EventType.SIGN_IN.ordinal)
        ).apply {
            // moduleHandler and registry add their own handlers to the same list before it is
            // returned.
            moduleHandler.registerCommands(this)
            registry.registerEntries(this)

        }

    }

    /**
     * Null display name, token and id become empty strings; referrer and campaign are filled only
     * once SdkState.ready is true.
     */
    fun publishState(@FlowState signId: Int = EventType.SIGN_IN.ordinal){
        val pref = SdkState.prefs

        var state = SessionInfo(
            name = pref.getDisplayName() ?: "",   // ✅ will never be null
            email = pref.getAuthToken() ?: "",    // ✅ will never be null
            id = pref.getAccountId() ?:"" ,
                photo = AuthState.decodeAvatarUrl(
                    encoded = pref.getPhotoUrlValue()
                )
            )
        if(SdkState.ready.value){
            state.referrer = pref.getName()
            state.campaign = pref.getEmailValue()
        }
        logger.log { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + state.toString() }
        // Publishing under a different id also marks SIGN_IN with flag 1 before posting the
        // session.
        if (signId != EventType.SIGN_IN.ordinal) {
            CallDispatcher.postWithFlag(EventType.SIGN_IN.ordinal, 1)
        }

        CallDispatcher.postRequest(signId,1,ErrorCode.SUCCESS.ordinal,state)
    }

    /**
     * Always posts under the SIGN_IN ordinal with NO_ACCOUNT and passes signId as the second
     * value.
     */
    fun sendCommand(@FlowState signId: Int = 0, @FlowState state: Int = EventType.SIGN_IN.ordinal){
        CallDispatcher.postRequest(EventType.SIGN_IN.ordinal,signId, ErrorCode.NO_ACCOUNT.ordinal)
    }
}
