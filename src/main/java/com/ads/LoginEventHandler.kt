package com.ads

/**Login 事件处理类*/
class LoginEventHandler: AdRegistry {


    companion object {
        private val logger = Logger2(LoginEventHandler::class)
    }

    val authManager = AuthController(this)
    private val extraHooks = AccountLinker(this)
    private val pluginHooks = UpdateManager()

    fun logout() {
        AuthController.currentLogin()?.signOut()
        AppContextHolder.pipeline.clear()
        Dispatcher.instance().resetEvents(ApiCode.Logout.ordinal, ApiCode.Login.ordinal, ApiCode.PlatformLogin.ordinal)
    }

    override fun getTypedListeners() = listOf<EventDispatcher3<*>>()

    override fun getAdapters(): List<EventHandler<*, *>> {
        //没有初始化也能logout
        Dispatcher.sendEvent(ApiCode.CanLogout.ordinal, sticky = true)
        val hooks = mutableListOf(
            HookedEventHandler(
                ApiCode.Login.ordinal,
                ::callLogin,
                ::eventHookCanNotLogout,
            ).requireStates(ApiCode.Init.ordinal), //Init之后可以调用login
            CallbackHandler(ApiCode.Logout.ordinal, ::callLogout)
                .requireStates(ApiCode.CanLogout.ordinal)
        )
        extraHooks.registerHandlers(hooks)
        pluginHooks.registerHandlers(hooks)
        return hooks
    }

    private fun callLogin(event: Int, data: String?, context: EventHandlerContext) {

        logger.info { "callLogin" }

        // An already logged-in user gets the success result again, with no new sign-in.
        if (AppContextHolder.pipeline.isLoggedIn()) {
            logger.warn { "callLogin,logined,uid=${AppContextHolder.pipeline.uid()}" }
            //重复登录
            handleLoginSuccess()
            return
        }

        val provider: String?
        var fastLogin = true
        // A null or "token" request first reuses an existing Firebase sign-in, if there is one.
        if (data == null || data == "token") {
            //已有 Firebase 登录信息时直接登录
            val loginInfo = AuthController.currentLogin()
            if (loginInfo != null) {
                FirebaseLoginFlow(this@LoginEventHandler).login(loginInfo, "firebase")
                logger.info { "send PlatformLogin" }
                Dispatcher.sendEvent(ApiCode.PlatformLogin.ordinal, 1)
                return
            }
            // "token" never falls through to provider login: with no Firebase sign-in it fails
            // with ret 0.
            if (data == "token") {
                handleLoginFail(0)
                return
            }
        }


        // An explicit provider means fast login; otherwise the first configured login type is used
        // with fastLogin false.
        if (data != null) {
            provider = data
        } else {
            provider = AppContextHolder.config().loginTypes().firstOrNull()
            fastLogin = false
        }

        // An absent or unrecognised provider falls back to device login.
        val linkType = if (provider != null) LinkType.fromStringSoft(provider) else null
        if (linkType != null) {
            PlatformLoginFlow(this, linkType).startLogin(fastLogin)
        } else {
            DeviceLoginManager(this).login(fastLogin)
        }

    }

    /**
     * Local logout runs before the auth sign-out, and success (1) is reported after both.
     */
    private fun callLogout(event: Int, data: Any?, context: EventHandlerContext) {
        logout()
        authManager.signOut()
        Dispatcher.sendResult(event, 1, ResultCode.Success.ordinal)
    }

    fun reportLogin(loginType: String, regType: String, isNewUser: Boolean?) {
        val pipeline = AppContextHolder.pipeline
        //flowsdk
        val userRegtime = pipeline.regTime()
        val flowsdkData = mutableMapOf(
            "login_type" to loginType,
            "headurl" to pipeline.headUrl(),
            "nickname" to pipeline.nickname(),
            "language" to PlatformLocale.getLocaleTag(),
        )
        // When the pair's second flag is set, regtime is left out of the login data.
        if (!userRegtime.second) {
            flowsdkData["regtime"] = userRegtime.first.toString()
        }
        AppContextHolder.eventClient().sendPathEvent(
            "/flowsdk/event",
            mapOf("event" to "login", "data" to flowsdkData),
        )

        // 86400000 ms is 24 hours, so a "reg" event is also sent when the account was registered
        // within the last day.
        if (System.currentTimeMillis()-userRegtime.first <= 86400000L) {
            val regFlowsdkData = flowsdkData.toMutableMap()
            regFlowsdkData["reg_type"] = regType
            regFlowsdkData.remove("login_type")
            AppContextHolder.eventClient().sendPathEvent(
                "/flowsdk/event",
                mapOf("event" to "reg", "data" to regFlowsdkData),
            )
        }

        //第三方统计
        val key = CacheKeys.instance.existedKey(pipeline.uid() ?: "")
        // An explicit isNewUser wins, and the stored per-uid flag is used only when it is null.
        val existed = isNewUser?.not() ?: MmkvStore.build()!!.getBoolean(key)
        val reportData = mapOf(
            EventParam.UserId to pipeline.uid(),
            EventParam.UserMethod to regType,
            EventParam.UserRegTime to userRegtime,
        )
        // The key is set after the first Reg report, so later logins for this uid report Login.
        if (!existed) {
            EventDispatcher.dispatch(AnalyticsEvent.Reg, reportData)
            MmkvStore.shared().putBoolean(key, true)
        } else {
            EventDispatcher.dispatch(AnalyticsEvent.Login, reportData)
        }
    }

    fun handleLoginSuccess(callEvent: Int = ApiCode.Login.ordinal) {
        //sdk 用户登录,登录时调用
        val userPipeline = AppContextHolder.pipeline
        val data = LoginResult2(
            userPipeline.uid() ?: "",
            userPipeline.token() ?: "",
            userPipeline.nickname() ?: "",
            UserSession.fullHeadUrl(userPipeline.headUrl()),
            userPipeline.statusFlag.value,
        ).apply {
            // Country and region are filled only once the app has started.
            if (AppContextHolder.started.value) {
                country = userPipeline.country()
                region = userPipeline.region()
            }
        }
        logger.info { "handleLoginSuccessCallback,data=${data}" }
        Dispatcher.sendResult(callEvent, 1, ResultCode.Success.ordinal, data)
    }

    fun handleLoginFail(ret: Int = 0, callEvent: Int = ApiCode.Login.ordinal) {
        //sdk 用户登录,登录时调用
        Dispatcher.sendResult(ApiCode.Login.ordinal, ret, ResultCode.LoginFail.ordinal)
    }

}
