/*
 * Routes the SDK Login and Logout events. getAdapters registers a login step gated on the Init
 * state and a logout step gated on CanLogout, then lets AccountLinker and UpdateManager add their
 * own steps. A login request either replays success for a pipeline that is already logged in,
 * resumes an existing Firebase session, starts a channel login or falls back to a device login.
 * Results go out on the calling event through handleLoginSuccess and handleLoginFail, and
 * reportLogin builds login and registration analytics from the shared SdkState.pipeline.
 */
package com.ads

/**Login 事件处理类*/
class LoginEventHandler: AdRegistry {


    companion object {
        private val logger = Logger(LoginEventHandler::class)
    }

    val authManager = AuthController(this)
    private val extraHooks = AccountLinker(this)
    private val pluginHooks = UpdateManager()

    fun logout() {
        AuthController.getUserInfo()?.signOut()
        SdkState.pipeline.clear()
        EventDispatcher2.instance().removeStates(SdkEvent.Logout.ordinal, SdkEvent.Login.ordinal, SdkEvent.PlatformLogin.ordinal)
    }

    override fun getTypedListeners() = listOf<EventObserver<*>>()

    /**
     * CanLogout is sent before the steps are built, so the Logout step, which requires that state,
     * works even if Init never happened.
     */
    override fun getAdapters(): List<EventStep<*, *>> {
        //没有初始化也能logout
        EventDispatcher2.send(SdkEvent.CanLogout.ordinal)
        val hooks = mutableListOf<EventStep<*, *>>(
            HookedEventHandler(
                SdkEvent.Login.ordinal,
                ::callLogin,
                LogoutGuard::trackLogin,
            ).requireStates(SdkEvent.Init.ordinal), //Init之后可以调用login
            CallbackHandler(SdkEvent.Logout.ordinal, ::callLogout)
                .requireStates(SdkEvent.CanLogout.ordinal)
        )
        // Both collaborators get the same mutable list and may append steps to it before it is
        // returned.
        extraHooks.registerHandlers(hooks)
        pluginHooks.registerHandlers(hooks)
        return hooks
    }

    private fun callLogin(event: Int, data: String?, context: EventHandlerContext) {

        logger.info { "callLogin" }

        // A repeated login starts no flow; it re-dispatches success with the current pipeline
        // data.
        if (SdkState.pipeline.isLoggedIn()) {
            logger.warn { "callLogin,logined,uid=${SdkState.pipeline.uid()}" }
            //重复登录
            handleLoginSuccess()
            return
        }

        val provider: String?
        var fastLogin = true
        // data selects the mode. Both null and "token" first try to resume the current Firebase
        // user. If there is none, "token" fails with ret 0, while null goes on to channel
        // selection.
        if (data == null || data == "token") {
            //已有 Firebase 登录信息时直接登录
            val loginInfo = AuthController.getUserInfo()
            if (loginInfo != null) {
                LoginFlow(this@LoginEventHandler).login(loginInfo, "firebase")
                logger.info { "send PlatformLogin" }
                EventDispatcher2.send(SdkEvent.PlatformLogin.ordinal, 1)
                return
            }
            if (data == "token") {
                handleLoginFail(0)
                return
            }
        }


        // Any other non-null data is taken as the provider name with fastLogin true. Null takes
        // the first entry of the session channel list with fastLogin false, and a missing or
        // unparseable provider falls back to device login.
        if (data != null) {
            provider = data
        } else {
            provider = SdkState.session.getChannelList().firstOrNull()
            fastLogin = false
        }

        val linkType = if (provider != null) Channel.parse(provider) else null
        if (linkType != null) {
            PlatformLoginFlow(this, linkType).startLogin(fastLogin)
        } else {
            DeviceLoginManager(this).login(fastLogin)
        }

    }

    fun callLogout(event: Int = SdkEvent.Logout.ordinal, data: Any? = null, context: EventHandlerContext? = null) {
        logout()
        authManager.signOut()
        // Success (ret 1) is dispatched unconditionally after both sign-out calls.
        EventDispatcher2.dispatchResult(event, 1, ResultText.Success.ordinal)
    }

    fun reportLogin(loginType: String, regType: String, isNewUser: Boolean?) {
        val pipeline = SdkState.pipeline
        //flowsdk
        val userRegtime = pipeline.regTime()
        val flowsdkData = mutableMapOf(
            "login_type" to loginType,
            "headurl" to pipeline.headUrl(),
            "nickname" to pipeline.nickname(),
            "language" to PlatformLocale.LOCALE_TAG,
        )
        // regtime is added to the payload only when the flag in regTime's second slot is false.
        if (!userRegtime.second) {
            flowsdkData["regtime"] = userRegtime.first.toString()
        }
        SdkState.tracker.sendPathEvent(
            "/flowsdk/event",
            mapOf("event" to "login", "data" to flowsdkData),
        )

        // A reg event is also sent while the current time is within 86,400,000 ms (24 hours) of
        // regTime. For example, a regtime set one hour ago sends both a login and a reg event. The
        // reg payload copies the login data, adds reg_type and drops login_type.
        if (System.currentTimeMillis()-userRegtime.first <= 86400000L) {
            val regFlowsdkData = flowsdkData.toMutableMap()
            regFlowsdkData["reg_type"] = regType
            regFlowsdkData.remove("login_type")
            SdkState.tracker.sendPathEvent(
                "/flowsdk/event",
                mapOf("event" to "reg", "data" to regFlowsdkData),
            )
        }

        //第三方统计
        val key = CacheKeys.existedKey(pipeline.uid() ?: "")
        // An explicit isNewUser wins, so true means a Reg event. When it is null, the per-uid flag
        // in MmkvStore decides, and it is written after the first Reg so later logins report
        // Login.
        val existed = isNewUser?.not() ?: MmkvStore.getInstance()!!.getBoolean(key)
        val reportData = mapOf(
            EventParam.UserId to pipeline.uid(),
            EventParam.UserMethod to regType,
            EventParam.UserRegTime to userRegtime.first,
        )
        if (!existed) {
            EventDispatcher.dispatch(AnalyticsEvent.Reg, reportData)
            MmkvStore.getInstance()!!.putBoolean(key, true)
        } else {
            EventDispatcher.dispatch(AnalyticsEvent.Login, reportData)
        }
    }

    fun handleLoginSuccess(callEvent: Int = SdkEvent.Login.ordinal) {
        //sdk 用户登录,登录时调用
        val userPipeline = SdkState.pipeline
        val data = LoginResult2(
            userPipeline.uid() ?: "",
            userPipeline.token() ?: "",
            userPipeline.nickname() ?: "",
            UserSession.fullHeadUrl(userPipeline.headUrl()),
            userPipeline.statusFlag.value,
        ).apply {
            // Country and region are filled only once SdkState.started is true; otherwise they
            // stay at the LoginResult2 defaults.
            if (SdkState.started.value) {
                country = userPipeline.country()
                region = userPipeline.region()
            }
        }
        logger.info { "handleLoginSuccessCallback,data=${data}" }
        EventDispatcher2.dispatchResult(callEvent, 1, ResultText.Success.ordinal, data)
    }

    /**
     * Every failure carries the LoginFail result text; only ret varies, and it defaults to 0.
     */
    fun handleLoginFail(ret: Int = 0, callEvent: Int = SdkEvent.Login.ordinal) {
        //sdk 用户登录,登录时调用
        EventDispatcher2.dispatchResult(callEvent, ret, ResultText.LoginFail.ordinal)
    }

}
