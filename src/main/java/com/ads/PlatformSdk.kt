/*
 * Public static entry point for account, login, binding, review and status requests. Most calls
 * log a lazily built Napier debug message, then hand an Action ordinal, an optional argument and
 * the caller's callback to Reporter, so the work happens elsewhere and results come back as (code,
 * message, data) callbacks. Many entry points only forward to another one, for example the
 * sendRequestWith variants to the login, bind and flow methods, and the deprecated union calls to
 * newer ones. The shared state is a lazily created MmkvStore reached through getStore, plus a
 * bootstrap step that the object's initializer schedules on first access. fetchBalance differs
 * from the rest: it builds and executes its own ApiRequest and parses the response body itself.
 */
package com.ads

import io.github.aakira.napier.Napier

object PlatformSdk {
    /**
     * StoreFactory runs only on the first getStore() call. Kotlin's default synchronized lazy
     * keeps a single instance even if two threads hit that first call at once.
     */
    private val storeLazy: Lazy<MmkvStore> = lazy(StoreFactory)

    /**
     * The object initializer runs once, on first access to PlatformSdk, so AppBootstrapInit is
     * handed to Delayer before the body of any member call runs.
     */
    init {
        Delayer.instance.runOnUi(AppBootstrapInit)
    }

    /**
     * Posts SEND_REQUEST with CallbackRequest(name, callback, true). bindAccountFlagged uses the
     * same wrapper with a caller-chosen flag instead of true.
     */
    @JvmStatic
    fun sendRequest(name: String, callback: ((Int, String, String?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        Reporter.postWithCallback(Action.SEND_REQUEST.ordinal, CallbackRequest(name, callback, true))
    }

    /**
     * Forwards to customLogin2 with no detail callback, so only the LOGIN request is posted and no
     * FETCH_SEARCH follows.
     */
    @JvmStatic
    fun sendRequestWithAccount(name: String, callback: ((Int, String, LoginResult?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        customLogin2(name, callback, null)
    }

    /**
     * Becomes a bind request. bindAccountWithCallback("", name, cb) calls bindAccountFlagged("",
     * name, false, cb), which posts BIND_ACCOUNT carrying CallbackRequest(name, cb, false).
     */
    @JvmStatic
    fun sendRequestWithPhone(name: String, callback: ((Int, String, String?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        bindAccountWithCallback("", name, callback)
    }

    /**
     * Wraps name in an AccountState and posts it as START_FLOW through startFlow.
     */
    @JvmStatic
    fun sendRequestWithQr(name: String, callback: ((Int, String, FlowResult?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        startFlow(AccountState(name), callback)
    }

    /**
     * Posts the raw name under REQUEST_WITH_CODE. The Ticket, Device, Session and Region variants
     * below have the same shape and differ only in Action and log supplier.
     */
    @JvmStatic
    fun sendRequestWithCode(name: String, callback: ((Int, String, Any?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        Napier.d(tag = PlatformSdk::class.simpleName, message = PayLogSupplier)
        Reporter.postWithCallback(Action.REQUEST_WITH_CODE.ordinal, name, callback)
    }

    /**
     * Forwards to sendUnionBinding with an empty first argument, so the request posted is
     * UNION_BINDING carrying CallbackRequest(name, callback).
     */
    @JvmStatic
    fun sendRequestWithEmail(name: String, callback: ((Int, String, String?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        sendUnionBinding("", name, callback)
    }

    @JvmStatic
    fun sendRequestWithTicket(name: String, callback: ((Int, String, Any?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        Napier.d(tag = PlatformSdk::class.simpleName, message = ProfileLogSupplier)
        Reporter.postWithCallback(Action.REQUEST_WITH_TICKET.ordinal, name, callback)
    }

    @JvmStatic
    fun sendRequestWithDevice(name: String, callback: ((Int, String, Any?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        Napier.d(tag = PlatformSdk::class.simpleName, message = SearchLogSupplier)
        Reporter.postWithCallback(Action.REQUEST_WITH_DEVICE.ordinal, name, callback)
    }

    @JvmStatic
    fun sendRequestWithSession(name: String, callback: ((Int, String, Any?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        Napier.d(tag = PlatformSdk::class.simpleName, message = ShowLogSupplier)
        Reporter.postWithCallback(Action.REQUEST_WITH_SESSION.ordinal, name, callback)
    }

    @JvmStatic
    fun sendRequestWithRegion(name: String, callback: ((Int, String, Any?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        Napier.d(tag = PlatformSdk::class.simpleName, message = CloseLogSupplier)
        Reporter.postWithCallback(Action.REQUEST_WITH_REGION.ordinal, name, callback)
    }

    /**
     * Posts SHOW_REVIEW and then, without waiting for it, schedules the callback through Delayer
     * with code 1 and the SUCCESS event name. The caller therefore always sees success and a null
     * payload.
     */
    @Deprecated(
        message = "fn not support",
        replaceWith = ReplaceWith(expression = "requestReview()", imports = ["com.m.Modelok_SDK.requestReview"])
    )
    @JvmStatic
    fun requestReview2(callback: (Int, String, Any?) -> Unit) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        showReview()
        Delayer.instance.runOnUi {
            callback(1, resolveName(EventKind.SUCCESS), null)
        }
    }

    /**
     * Same as sendUnionRequest("") with no callback, so a UNION_REQUEST is posted and its result
     * is dropped.
     */
    @JvmStatic
    fun resetSession() {
        sendUnionRequest("", null)
    }

    /**
     * Uses Reporter.postWithProgress with only the Action and callback. fetchTotal instead uses
     * postWithCallback with an explicit null argument.
     */
    @JvmStatic
    fun fetchCount(callback: ((Int, String, Int?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = CountLogSupplier)
        Reporter.postWithProgress(Action.FETCH_COUNT.ordinal, callback)
    }

    /**
     * Posts FETCH_TOTAL with a null argument. The Int? payload reaches the callback as Reporter
     * delivers it.
     */
    @JvmStatic
    fun fetchTotal(callback: ((Int, String, Int?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = VerifyLogSupplier)
        Reporter.postWithCallback(Action.FETCH_TOTAL.ordinal, null, callback)
    }

    /**
     * Like fetchCount, this goes through postWithProgress, here with the FETCH_STATUS action.
     */
    @JvmStatic
    fun fetchStatus(callback: ((Int, String, Any?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = RecordLogSupplier)
        Reporter.postWithProgress(Action.FETCH_STATUS.ordinal, callback)
    }

    /**
     * Posts FETCH_LABEL through postWithProgress, and the callback receives a String? payload.
     */
    @JvmStatic
    fun fetchLabel(callback: ((Int, String, String?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = ListLogSupplier)
        Reporter.postWithProgress(Action.FETCH_LABEL.ordinal, callback)
    }

    /**
     * The first call creates the store through StoreFactory, and every later call returns that
     * same instance. bindPhone and getSignature both go through here.
     */
    fun getStore(): MmkvStore {
        return storeLazy.value
    }

    /**
     * Logs at info level with Napier's default tag, unlike the debug logs elsewhere, which are
     * tagged with the class's simple name.
     */
    fun logClassName() {
        Napier.i(message = NameLogSupplier)
    }

    /**
     * Posts UNION_REQUEST with false as its argument. The wrapping lambda means Reporter always
     * gets a non-null callback, while results reach the caller only when callback is set.
     */
    @Deprecated(message = "unionId not support")
    @JvmStatic
    fun sendUnionRequest(name: String, callback: ((Int, String, String?) -> Unit)? = null) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = ConfigLogSupplier)
        Reporter.postWithCallback(Action.UNION_REQUEST.ordinal, false) { code: Int, message: String, data: String? ->
            StringDecoder.decode(byteArrayOf(), byteArrayOf())
            if (callback != null) {
                callback(code, message, data)
            }
        }
    }

    /**
     * Posts FETCH_PROFILE with a null argument, passing the caller's callback straight through.
     */
    @JvmStatic
    fun fetchProfile(callback: ((Int, String, Any?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = RefreshLogSupplier)
        Reporter.postWithCallback(Action.FETCH_PROFILE.ordinal, null, callback)
    }

    /**
     * Same request as resetSession, but the UNION_REQUEST result is forwarded to callback.
     */
    @JvmStatic
    fun resetWithCallback(callback: ((Int, String, String?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        sendUnionRequest("", callback)
    }

    /**
     * Builds one AdConfig2 from name, gravity type and the optional limit, then posts it as a
     * one-element list through submitList (SUBMIT_LIST). A null limit is stored as null on the
     * builder.
     */
    @JvmStatic
    fun bindWithType(name: String, type: AdConfig2.Gravity, limit: Int? = null) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10))
        val builder = AdConfig2.Builder(name).gravity(type)
        builder.limit = limit
        submitList(listOf(builder.build()))
    }

    /**
     * Writes code under the key name in the shared store. Because it goes through getStore, this
     * may be the call that creates the store.
     */
    @JvmStatic
    fun bindPhone(name: String, code: String) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(0), byteArrayOf(10))
        getStore().putString2(name, code, true)
    }

    /**
     * Takes the second element of the RuleCache counter's current pair and converts it to Int. A
     * null or non-Number value throws at the cast, and toInt truncates, so 3.9 gives 3 and a Long
     * above Int.MAX_VALUE wraps.
     */
    @JvmStatic
    fun getPendingCount(): Int {
        val cache = RuleCache.Companion.getInstance()
        return (cache.counter.current().second as Number).toInt()
    }

    /**
     * Forwards to sendRequest with a StringDecoder-produced name, so the request posted is
     * SEND_REQUEST with flag true.
     */
    @JvmStatic
    fun fetchPreview(callback: ((Int, String, String?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        sendRequest(StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10)), callback)
    }

    /**
     * Forwards to customLoginToken2 with no detail callback, so only the LOGIN request is posted.
     */
    @JvmStatic
    fun fetchNotice(callback: ((Int, String, LoginResult?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        customLoginToken2(callback, null)
    }

    /**
     * Posts SHOW_REVIEW with StartupLogger as the progress callback. Whatever Reporter reports is
     * only logged and never returned to a caller.
     */
    @JvmStatic
    fun showReview() {
        Napier.d(tag = PlatformSdk::class.simpleName, message = SyncLogSupplier)
        Reporter.postWithProgress(Action.SHOW_REVIEW.ordinal, StartupLogger)
    }

    /**
     * Posts FETCH_SCAN with a null argument and the caller's callback.
     */
    @JvmStatic
    fun fetchScan(callback: ((Int, String, Any?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = BindLogSupplier)
        Reporter.postWithCallback(Action.FETCH_SCAN.ordinal, null, callback)
    }

    /**
     * Posts FETCH_SEARCH with no argument. The login methods below call this when they receive a
     * detail callback.
     */
    @JvmStatic
    fun fetchSearch(callback: ((Int, String, LoginDetail?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = TokenLogSupplier)
        Reporter.postWithCallback(Action.FETCH_SEARCH.ordinal, callback)
    }

    /**
     * Returns whatever getLinkedProviders() returns, with nothing added.
     */
    @JvmStatic
    fun getAccountList(): List<String> {
        return getLinkedProviders()
    }

    /**
     * Read again from AdvertisingUtil.label() on every access, with nothing cached.
     */
    @JvmStatic
    val deviceId: String
        get() = AdvertisingUtil.label()

    /**
     * Computed from UiHelper.getBaseUrl() on every read.
     */
    @JvmStatic
    val appVersion: String
        get() = UiHelper.getBaseUrl()

    /**
     * Reads AppGraph.prefs afresh on each call. A null display name or account id is replaced with
     * an empty string, while the avatar passes through PageStore.decodeAvatarUrl and the last two
     * values go to ShareContent as read.
     */
    @JvmStatic
    fun getUserInfo(): ShareContent {
        val prefs = AppGraph.prefs
        var displayName = prefs.getDisplayName()
        if (displayName == null) {
            displayName = ""
        }
        var accountId = prefs.getAccountId()
        if (accountId == null) {
            accountId = ""
        }
        val avatar = PageStore.decodeAvatarUrl(prefs.getPhotoUrlValue())
        val source = prefs.getEmailValue()
        val provider = prefs.getName()
        return ShareContent(displayName, accountId, avatar, source, provider)
    }

    /**
     * Computed from UiHelper.getApiKey() on every read.
     */
    @JvmStatic
    val channel: String
        get() = UiHelper.getApiKey()

    /**
     * Posts UNION_BINDING with code and callback wrapped in the two-argument CallbackRequest form.
     * bindAccountFlagged, by contrast, also passes a flag.
     */
    @Deprecated(message = "unionId not support")
    @JvmStatic
    fun sendUnionBinding(name: String, code: String, callback: ((Int, String, String?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10))
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = ModeLogSupplier)
        Reporter.postWithCallback(Action.UNION_BINDING.ordinal, CallbackRequest(code, callback))
    }

    /**
     * Posts SEND_TOKEN with the possibly null name and no callback.
     */
    @JvmStatic
    fun sendToken(name: String? = null) {
        Napier.d(tag = PlatformSdk::class.simpleName, message = UnbindLogSupplier)
        Reporter.postWithCallback(Action.SEND_TOKEN.ordinal, name)
    }

    /**
     * Forwards name to sendUnionRequest with no callback, so the UNION_REQUEST result is dropped.
     */
    @Deprecated(message = "unionId not support")
    @JvmStatic
    fun sendUnionToken(name: String) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        sendUnionRequest(name, null)
    }

    /**
     * Bypasses Reporter. It builds an ApiRequest from a StringDecoder name and a key formatted by
     * AppGraph.formatPlain, enables its cache and runs it through AppBootstrapMarker with
     * HttpStatusCheck. The caller gets code 1 plus the parsed value on success, or code 0 plus
     * null on failure, with messages taken from AuthHelper's logger by EventKind ordinal.
     */
    @JvmStatic
    fun fetchBalance(callback: (Int, String, Long?) -> Unit) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        val wrapped = AppBootstrapMarker
        val name = StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10))
        val key = AppGraph.formatPlain(StringDecoder.loader.decode(byteArrayOf(), byteArrayOf()))
        val request = ApiRequest(name, key)
        // Caching has to be switched on before execute, since the request is handed off on the
        // last line.
        request.cacheEnabled.setValue(true)
        val callbackWrapper = { error: ApiError?, response: JsonConfig ->
            if (error != null) {
                callback(0, AuthHelper.logger.getLogger(EventKind.FAILURE.ordinal), null)
            } else {
                // Only a non-negative number in the response body counts as a balance.
                val value = response.body().toString().trim().toLongOrNull()
                // Worked cases: a body of " 42 " trims to 42 and gives code 1 with 42. A body of
                // "-5" parses but fails the >= 0 check, and "abc" or any value past Long.MAX_VALUE
                // gives null, so both of those give code 0.
                if (value != null && value >= 0L) {
                    callback(1, AuthHelper.logger.getLogger(EventKind.SUCCESS.ordinal), value)
                } else {
                    callback(0, AuthHelper.logger.getLogger(EventKind.FAILURE.ordinal), null)
                }
            }
        }
        // Runs the request. The wrapper above turns the (error, response) pair into the caller's
        // three-argument callback.
        wrapped.execute(request, callbackWrapper, HttpStatusCheck)
    }

    /**
     * Forwards to loginWithFallback with no detail callback, so a single LOGIN request with a null
     * argument is posted.
     */
    @JvmStatic
    fun fetchHistory(callback: ((Int, String, LoginResult?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        loginWithFallback(callback, null)
    }

    /**
     * Posts ACCOUNT_INFO with false as its argument. The anonymous Function3 gives Reporter a
     * non-null callback and forwards to callback only when it is set.
     */
    @JvmStatic
    fun fetchAccountInfo(callback: ((Int, String, String?) -> Unit)? = null) {
        Napier.d(tag = PlatformSdk::class.simpleName, message = ReportLogSupplier)
        Reporter.postWithCallback(Action.ACCOUNT_INFO.ordinal, false,
            object : Function3<Int, String, String?, Unit> {
                override fun invoke(p1: Int, p2: String, p3: String?) {
                    StringDecoder.decode(byteArrayOf(), byteArrayOf())
                    if (callback != null) {
                        callback(p1, p2, p3)
                    }
                }
            })
    }

    /**
     * Posts SHOW_PRIVACY with NotifyErrorHandler, so the outcome is shown as a toast rather than
     * returned.
     */
    @JvmStatic
    fun showPrivacy() {
        Napier.d(tag = PlatformSdk::class.simpleName, message = PreviewLogSupplier)
        Reporter.postWithProgress(
            Action.SHOW_PRIVACY.ordinal,
            NotifyErrorHandler
        )
    }

    /**
     * The chain runs sendUnionLogin("") into fetchVersion(null), so the only request posted is
     * FETCH_VERSION, and its result is dropped.
     */
    @JvmStatic
    fun clearAccount() {
        sendUnionLogin("")
    }

    /**
     * Reads the value stored under name. Through getStore, this may create the store on first use.
     */
    @JvmStatic
    fun getSignature(name: String): String {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        return getStore().getString(name)
    }

    /**
     * Posts FETCH_VERSION with false as its argument, using the same non-null wrapper pattern as
     * sendUnionRequest and fetchAccountInfo.
     */
    @JvmStatic
    fun fetchVersion(callback: ((Int, String, String?) -> Unit)? = null) {
        Napier.d(tag = PlatformSdk::class.simpleName, message = ScanLogSupplier)
        Reporter.postWithCallback(Action.FETCH_VERSION.ordinal, false) { code: Int, message: String, data: String? ->
            StringDecoder.decode(byteArrayOf(), byteArrayOf())
            if (callback != null) {
                callback(code, message, data)
            }
        }
    }

    /**
     * Logs and then calls fetchVersion with no callback. No union-specific request is posted.
     */
    @Deprecated(message = "unionId not support")
    @JvmStatic
    fun sendUnionLogin(name: String) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = ExitLogSupplier)
        fetchVersion(null)
    }

    /**
     * Forwards to bindAccountWithType with DEFAULT gravity and a null limit, which ends in a
     * one-element SUBMIT_LIST.
     */
    @Deprecated(message = "unionId not support")
    @JvmStatic
    fun sendBindRequest(name: String, code: String) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10))
        bindAccountWithType(name, code, AdConfig2.Gravity.DEFAULT)
    }

    /**
     * Wraps name in a Token and posts it through submitRequest. Any result code other than 1 is
     * shown as a toast by ErrorToastHandler.
     */
    @JvmStatic
    fun sendLogout(name: String) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        submitRequest(Token(name))
    }

    /**
     * Posts SEND_PHONE with name and no callback.
     */
    @JvmStatic
    fun sendPhone(name: String) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = QueryLogSupplier)
        Reporter.postWithCallback(Action.SEND_PHONE.ordinal, name)
    }

    /**
     * The Int type is passed as the limit argument of bindAccountWithType. For example, type 3
     * yields one AdConfig2 with DEFAULT gravity and limit 3.
     */
    @Deprecated(message = "unionId not support")
    @JvmStatic
    fun sendBindWithType(name: String, code: String, type: Int) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10))
        bindAccountWithType(name, code, AdConfig2.Gravity.DEFAULT, type)
    }

    /**
     * Equivalent to fetchLoginStateWithFlag(0, callback).
     */
    @JvmStatic
    fun fetchLoginState(callback: ((Int, String, Map<String, String>?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        fetchLoginStateWithFlag(0, callback)
    }

    /**
     * Posts LOGIN_STATE with Pair(true, type). loginWithMode posts the same Action with
     * Pair(false, mode), so the Boolean is what separates the two calls.
     */
    @JvmStatic
    fun fetchLoginStateWithFlag(type: Int, callback: ((Int, String, Map<String, String>?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = ShareLogSupplier)
        Reporter.postWithCallback(Action.LOGIN_STATE.ordinal, Pair(true, type), callback)
    }

    /**
     * Builds the same one-element AdConfig2 list as bindWithType from name, gravity type and
     * limit, and posts it through submitList.
     */
    @Deprecated(message = "unionId not support")
    @JvmStatic
    fun bindAccountWithType(name: String, code: String, type: AdConfig2.Gravity, limit: Int? = null) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10))
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf())
        val builder = AdConfig2.Builder(name).gravity(type)
        builder.limit = limit
        submitList(listOf(builder.build()))
    }

    /**
     * Posts LOGIN with a null argument and, if detailCallback is given, then also posts a separate
     * FETCH_SEARCH. Each callback receives its own request's result.
     */
    @Deprecated(message = "use login(fn)")
    @JvmStatic
    fun loginWithFallback(
        callback: ((Int, String, LoginResult?) -> Unit)?,
        detailCallback: ((Int, String, LoginDetail?) -> Unit)?
    ) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = CancelLogSupplier)
        Reporter.postWithCallback(Action.LOGIN.ordinal, null, callback)
        if (detailCallback != null) {
            fetchSearch(detailCallback)
        }
    }

    /**
     * Forwards to loginWithFlag with false.
     */
    @JvmStatic
    fun fetchOrders(callback: ((Int, String, List<OrderItem>?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        loginWithFlag(false, callback)
    }

    /**
     * Posts DEBUG_MODE with flag. The debug message appends the flag, producing either "true" or
     * "false" at its end.
     */
    @JvmStatic
    fun setDebugMode(flag: Boolean, callback: ((Int, String, LoginResult?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(
            tag = PlatformSdk::class.simpleName, message = object : Function0<String> {
                override fun invoke(): String {
                    return StringDecoder.decode(byteArrayOf(), byteArrayOf()) + flag
                }
            })
        Reporter.postWithCallback(Action.DEBUG_MODE.ordinal, flag, callback)
    }

    /**
     * Maps names to ids through IdListMapper and posts the ids, not the names, as SUBMIT_ACCOUNTS.
     * The debug message prints both lists so the mapping can be checked.
     */
    @JvmStatic
    fun submitAccounts(names: List<String>, callback: ((Int, String, List<AccountItem>?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        val ids = IdListMapper.map(names)
        Napier.d(
            tag = PlatformSdk::class.simpleName, message = object : Function0<String> {
                override fun invoke(): String {
                    val prefix = StringDecoder.decode(byteArrayOf(), byteArrayOf())
                    val joined = names.toString()
                    return prefix + joined + StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10)) + ids.toString()
                }
            })
        Reporter.postWithCallback(Action.SUBMIT_ACCOUNTS.ordinal, ids, callback)
    }

    /**
     * Wraps the single name in a one-element list and posts it through queueAccounts.
     */
    @JvmStatic
    fun queueLogin(name: String) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        queueAccounts(listOf(name))
    }

    /**
     * Posts QUEUE_ACCOUNTS with the list as given and no callback.
     */
    @JvmStatic
    fun queueAccounts(list: List<String>) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Reporter.postWithCallback(Action.QUEUE_ACCOUNTS.ordinal, list)
    }

    /**
     * Posts CLEAR_QUEUE with no argument and no callback.
     */
    @JvmStatic
    fun clearQueue() {
        Reporter.postWithCallback(Action.CLEAR_QUEUE.ordinal)
    }

    /**
     * Posts LOGIN with name as its argument. loginWithFallback passes null and customLoginToken2
     * passes a StringDecoder value, so the argument is what distinguishes the three. A
     * FETCH_SEARCH follows only when detailCallback is set.
     */
    @Deprecated(message = "use customLogin(type, fn)")
    @JvmStatic
    fun customLogin2(
        name: String,
        callback: ((Int, String, LoginResult?) -> Unit)?,
        detailCallback: ((Int, String, LoginDetail?) -> Unit)?
    ) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        Napier.d(tag = PlatformSdk::class.simpleName, message = PasswordLogSupplier)
        Reporter.postWithCallback(Action.LOGIN.ordinal, name, callback)
        if (detailCallback != null) {
            fetchSearch(detailCallback)
        }
    }

    /**
     * Fixes the flag at false and forwards to bindAccountFlagged.
     */
    @Deprecated(message = "unionId not support")
    @JvmStatic
    fun bindAccountWithCallback(name: String, code: String, callback: ((Int, String, String?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10))
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf())
        bindAccountFlagged(name, code, false, callback)
    }

    /**
     * Posts BIND_ACCOUNT with CallbackRequest(code, callback, flag). sendRequestWithPhone reaches
     * this method through bindAccountWithCallback.
     */
    @Deprecated(message = "unionId not support")
    @JvmStatic
    fun bindAccountFlagged(
        name: String,
        code: String,
        flag: Boolean,
        callback: ((Int, String, String?) -> Unit)?
    ) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10))
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = OpenLogSupplier)
        Reporter.postWithCallback(Action.BIND_ACCOUNT.ordinal, CallbackRequest(code, callback, flag))
    }

    /**
     * Posts START_FLOW with the given AccountState and callback.
     */
    @JvmStatic
    fun startFlow(state: AccountState, callback: ((Int, String, FlowResult?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        Napier.d(tag = PlatformSdk::class.simpleName, message = SaveLogSupplier)
        Reporter.postWithCallback(Action.START_FLOW.ordinal, state, callback)
    }

    /**
     * Logs name and then records the event directly through EventTracker.logDetailed with
     * AppGraph's helper and true, without going through Reporter. A null map is passed on as null.
     */
    @JvmStatic
    fun trackEvent(name: String, map: Map<String, Any?>?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10))
        Napier.d(tag = PlatformSdk::class.simpleName, message = object : Function0<String> {
            override fun invoke(): String {
                val prefix = StringDecoder.decode(byteArrayOf(), byteArrayOf())
                return prefix + name
            }
        })
        EventTracker.logDetailed(AppGraph.getHelper(), name, map, true)
    }

    /**
     * Posts APPLY_CONFIG with the AuthToken and callback.
     */
    @JvmStatic
    fun applyConfig(token: AuthToken, callback: ((Int, String, Any?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.loader.decode(byteArrayOf(112, 120), byteArrayOf(10))
        Napier.d(tag = PlatformSdk::class.simpleName, message = HideLogSupplier)
        Reporter.postWithCallback(Action.APPLY_CONFIG.ordinal, token, callback)
    }

    /**
     * Equivalent to loginWithMode(0, callback).
     */
    @JvmStatic
    fun loginDefault(callback: ((Int, String, Map<String, String>?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        loginWithMode(0, callback)
    }

    fun loginWithMode(mode: Int, callback: ((Int, String, Map<String, String>?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = LoginLogSupplier)
        Reporter.postWithCallback(Action.LOGIN_STATE.ordinal, Pair(false, mode), callback)
    }

    /**
     * Posts LOGIN with a StringDecoder-produced argument. A FETCH_SEARCH is added when
     * detailCallback is set.
     */
    @Deprecated(message = "use customLoginToken(fn)")
    @JvmStatic
    fun customLoginToken2(
        callback: ((Int, String, LoginResult?) -> Unit)?,
        detailCallback: ((Int, String, LoginDetail?) -> Unit)?
    ) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = SignLogSupplier)
        Reporter.postWithCallback(
            Action.LOGIN.ordinal,
            StringDecoder.loader.decode(byteArrayOf(), byteArrayOf(10)),
            callback
        )
        if (detailCallback != null) {
            fetchSearch(detailCallback)
        }
    }

    /**
     * Forwards to bindAccountWithType with an empty code, DEFAULT gravity and a null limit.
     */
    @JvmStatic
    fun loginWithName(name: String) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        bindAccountWithType(name, "", AdConfig2.Gravity.DEFAULT)
    }

    /**
     * Posts SUBMIT_LIST with the list as given and no callback. An empty list is still posted.
     */
    @JvmStatic
    fun submitList(list: List<AdConfig2>) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Reporter.postWithCallback(Action.SUBMIT_LIST.ordinal, list)
    }

    /**
     * Same as fetchAccountInfo(null): posts ACCOUNT_INFO and drops the result.
     */
    @JvmStatic
    fun logoutDefault() {
        fetchAccountInfo(null)
    }

    /**
     * Posts SUBMIT_REQUEST with ErrorToastHandler as the callback, so failures are shown as
     * toasts.
     */
    @JvmStatic
    fun submitRequest(token: Token) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = SubmitLogSupplier)
        Reporter.postWithCallback(Action.SUBMIT_REQUEST.ordinal, token, ErrorToastHandler)
    }

    /**
     * Posts SET_STATUS with the status value and no callback.
     */
    @JvmStatic
    fun setStatus(status: Int) {
        Napier.d(tag = PlatformSdk::class.simpleName, message = AccountLogSupplier)
        Reporter.postWithCallback(Action.SET_STATUS.ordinal, status)
    }

    /**
     * Posts ACCOUNT_TYPE with the endpoint and no callback.
     */
    @JvmStatic
    fun setAccountType(endpoint: Endpoint) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(tag = PlatformSdk::class.simpleName, message = ResetLogSupplier)
        Reporter.postWithCallback(Action.ACCOUNT_TYPE.ordinal, endpoint)
    }

    /**
     * Posts LOGIN_WITH_FLAG with Pair(Endpoint.Default, flag). The endpoint is always Default
     * here, whatever setAccountType was last given.
     */
    @JvmStatic
    fun loginWithFlag(flag: Boolean, callback: ((Int, String, List<OrderItem>?) -> Unit)?) {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        Napier.d(
            tag = PlatformSdk::class.simpleName, message = object : Function0<String> {
                override fun invoke(): String {
                    return StringDecoder.decode(byteArrayOf(), byteArrayOf()) + flag
                }
            })
        Reporter.postWithCallback(Action.LOGIN_WITH_FLAG.ordinal, Pair(Endpoint.Default, flag), callback)
    }
}
