/*
 * Exposes the SDK's public API as one singleton whose members are all static for Java callers.
 * Most calls log through Napier and forward to EventDispatcher2 in one of three ways: fetch
 * (callback only), request (payload plus callback) or send (payload only, no result). Rewarded,
 * full-screen and app-open video calls go through AdSession with a VideoEventType and AdOptions
 * instead. getUser, pushEvent and dataSave read or write SdkState or DataSaver directly. Each
 * overload family funnels into one canonical method that fills defaults such as an empty unionId,
 * BottomCenter position or the "token" login type.
 */
package com.ads

import io.github.aakira.napier.Napier

object Sdk {

    /**
     * Schedules the main SDK initialization
     */
    init {
        // Runs once, when the object is first initialized by the first access to any Sdk member
        // from Kotlin or Java; mainSDKInit is posted to the main thread, not called inline.
        Delayer.postToMain(::mainSDKInit)
    }

    /**
     * Only logs; being internal, it is reachable only inside this module.
     */
    internal fun initialize() {
        Napier.i { "${Sdk::class.simpleName}::initialize" }
    }


    /**
     * A/B test config
     *   获取A/B测试配置
     */
    @JvmStatic
    fun abtestConfig(fn: (Int, String, Map<String, String>?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "abtestConfig" }
        // Every dispatch id is the SdkEvent ordinal, meaning the entry's position in the enum.
        // Reordering or inserting SdkEvent entries changes the numbers sent. fetch passes no
        // payload, request passes a payload and a callback, and send passes no callback.
        EventDispatcher2.fetch(SdkEvent.AbTestConfig.ordinal, fn)
    }


    /**
     * 1.Initialize the SDK
     *    初始化SDK
     *
     *   appv:  wrapped into InitOptions
     *   fn:  初始化回调
     */
    @JvmStatic
    fun init(
        appv: String,
        fn: (Int, String, InitParams?) -> Unit
    ) = init(InitOptions(appv), fn)

    /**
     * 1.Initialize the SDK
     *    初始化SDK
     *
     *   fn:  初始化回调
     */
    @JvmStatic
    fun init(
        options: InitOptions,
        fn: (Int, String, InitParams?) -> Unit
    ) {
        Napier.d(tag = Sdk::class.simpleName) { "init" }
        // The String overload of init arrives here with appv wrapped in InitOptions, so both entry
        // points send the same payload type.
        EventDispatcher2.request(SdkEvent.Init.ordinal, options, fn)
    }


    /**
     * 获得linked列表
     */
    @JvmStatic
    fun getLinkedList(): List<String> = getLinkedProviders()

    /**
     * 2.Get the Privacy URL
     *     获取隐私政策Url
     *
     */
    @JvmStatic
    fun getPrivacyURL(): String = getPrivacyUrl()

    /**
     * 3.Get the User URL
     *     获取用户协议Url
     *
     */
    @JvmStatic
    fun getUserURL(): String = getUserAgreementUrl()

    /**
     * 4.Login
     *    登录
     *
     *  fn - 回调
     *
     *  chargeFn - 内购回调，可为空；不为空时通过chargeSetCallback设置
     *
     */
    @JvmStatic
    fun login(fn: (Int, String, LoginResult?) -> Unit) = login(fn, null)

    /**
     * Same Login event as customLogin, but with a null payload, which is how this default login
     * differs from the typed logins.
     */
    @JvmStatic
    fun login(
        fn: (Int, String, LoginResult?) -> Unit,
        chargeFn: ((Int, String, ChargeResult?) -> Unit)?
    ) {
        Napier.d(tag = Sdk::class.simpleName) { "login" }
        EventDispatcher2.request(SdkEvent.Login.ordinal, null, fn)
        // The charge callback is registered only when given, and only after the login request has
        // been dispatched. Passing null sends nothing, so any earlier chargeSetCallback
        // registration is left as it was.
        chargeFn?.let {
            chargeSetCallback(it)
        }
    }


    /**
     * 5.Custom external logins
     *    自定义外部登陆
     *
     */
    @JvmStatic
    fun customLogin(type: String, fn: (Int, String, LoginResult?) -> Unit) =
        customLogin(type, fn, null)

    @JvmStatic
    fun customLogin(
        type: String,
        fn: (Int, String, LoginResult?) -> Unit,
        chargeFn: ((Int, String, ChargeResult?) -> Unit)?
    ) {
        Napier.d(tag = Sdk::class.simpleName) { "customLogin" }
        // customLogin, customLoginToken and login share the Login event id and differ only in
        // payload: the caller's type string, the literal "token", or null.
        EventDispatcher2.request(SdkEvent.Login.ordinal, type, fn)
        chargeFn?.let {
            chargeSetCallback(it)
        }
    }


    /**
     * 6.Login with type "token"
     *    使用token登陆
     */
    @JvmStatic
    fun customLoginToken(fn: (Int, String, LoginResult?) -> Unit) =
        customLoginToken(fn, null)

    @JvmStatic
    fun customLoginToken(
        fn: (Int, String, LoginResult?) -> Unit,
        chargeFn: ((Int, String, ChargeResult?) -> Unit)?
    ) {
        Napier.d(tag = Sdk::class.simpleName) { "customLoginToken" }
        // Equivalent to customLogin("token", fn, chargeFn).
        EventDispatcher2.request(SdkEvent.Login.ordinal, "token", fn)
        chargeFn?.let {
            chargeSetCallback(it)
        }
    }


    /**
     * 7.Logout
     *   注销
     */
    @JvmStatic
    fun logout(fn: (Int, String, Any?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "logout" }
        // The payload is null because logout needs no arguments, only the result callback.
        EventDispatcher2.request(SdkEvent.Logout.ordinal, null, fn)
    }


    /**
     * 8.Banner ad
     *   横幅广告初始化
     *
     *   pname: 广告位名称
     *   unionId: 不再支持
     *   position: 位置，默认BottomCenter
     *   color: 颜色，可为空
     */
    @JvmStatic
    fun bannerAdInit(pname: String) {
        // Routes through the deprecated four-argument overload with an empty unionId and
        // BottomCenter position, so the final spec has a null color.
        bannerAdInit(pname, "", AdLayoutSpec.Position.BottomCenter)
    }

    @JvmStatic
    fun bannerAdInit(pname: String, position: AdLayoutSpec.Position, color: Int? = null) {
        // Wraps one spec in a single-element list so that every banner setup reaches the
        // dispatcher through the list overload.
        bannerAdInit(listOf(AdLayoutSpec.Builder(pname).setPosition(position).setColor(color).build()))
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun bannerAdInit(pname: String, unionId: String) {
        // Each deprecated overload ends in the same single-spec list, with BottomCenter as the
        // position when none is given.
        bannerAdInit(pname, unionId, AdLayoutSpec.Position.BottomCenter, null)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun bannerAdInit(pname: String, unionId: String, color: Int) {
        bannerAdInit(pname, unionId, AdLayoutSpec.Position.BottomCenter, color)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun bannerAdInit(pname: String, unionId: String, position: AdLayoutSpec.Position, color: Int? = null) {
        bannerAdInit(listOf(AdLayoutSpec.Builder(pname).setPosition(position).setColor(color).build()))
    }

    @JvmStatic
    fun bannerAdInit(list: List<AdLayoutSpec>) {
        // All specs go out in one send with no callback. An empty list is forwarded as is.
        EventDispatcher2.send(SdkEvent.AdBannerInit.ordinal, list)
    }


    /**
     * 9.A banner ad is displayed
     *   显示banner广告
     */
    @JvmStatic
    fun bannerAdShow(pname: String) {
        // Wraps the name in a one-element list, so showing one banner and several banners use the
        // same event.
        bannerAdShow(listOf(pname))
    }

    @JvmStatic
    fun bannerAdShow(pnames: List<String>) {
        // Fire-and-forget: no callback reports whether the banners appeared.
        EventDispatcher2.send(SdkEvent.AdBannerShow.ordinal, pnames)
    }


    /**
     * 10.banner ad fit height in pixel
     *   banner 广告的高度
     */
    @JvmStatic
    fun bannerAdFitHeightPx(): Int = AdSession.bannerFitHeightPx()


    /**
     * 11.Rewarded video
     */

    @Deprecated("unionId not support")
    @JvmStatic
    fun rewardAdPreload(unionId: String) {
        rewardAdPreload(unionId, null)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun rewardAdPreload(unionId: String, fn: ((Int, String, String?) -> Unit)? = null) {
        Napier.d(tag = Sdk::class.simpleName) { "rewardAdPreload" }
        // Preload uses PreloadOptions(false). The lambda adapts the optional fn to the non-null
        // callback AdSession takes, so with fn null the preload still runs and its result is
        // dropped.
        AdSession.rewardAd(VideoEventType.VideoPreload, AdOptions.PreloadOptions(false)) { code, message, data ->
            fn?.invoke(code, message, data)
        }
    }

    @JvmStatic
    fun rewardAdPreload() {
        // Passes an empty unionId and no callback.
        rewardAdPreload("", null)
    }

    @JvmStatic
    fun rewardAdPreload(fn: (Int, String, String?) -> Unit) {
        // Forwards with an empty unionId so that the result reaches fn.
        rewardAdPreload("", fn)
    }

    @Deprecated("unionId not support")
    @JvmStatic
    fun rewardAdShow(unionId: String, pname: String, fn: (Int, String, String?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "rewardAdShow" }
        // ShowOptions gets only pname here, while fullVideoAdShow passes an explicit skipLoading
        // and appOpenAdStart passes true.
        AdSession.rewardAd(VideoEventType.VideoShow, AdOptions.ShowOptions(pname), fn)
    }

    @JvmStatic
    fun rewardAdShow(pname: String, fn: (Int, String, String?) -> Unit) {
        rewardAdShow("", pname, fn)
    }

    /**
     * 12.Full video ad
     */
    @Deprecated("unionId not support")
    @JvmStatic
    fun fullVideoAdPreload(unionId: String) {
        Napier.d(tag = Sdk::class.simpleName) { "fullVideoAdPreload" }
        // The preload result is only logged with its code; message and data are discarded and the
        // caller gets no callback.
        AdSession.fullVideoAd(VideoEventType.VideoPreload, AdOptions.PreloadOptions(false)) { ret, msg, _ ->
            Napier.i(tag = "fullVideoAdPreload") { "ret=$ret" }
        }
    }

    @JvmStatic
    fun fullVideoAdPreload() {
        // Delegates with an empty unionId.
        fullVideoAdPreload("")
    }

    @JvmStatic
    fun fullVideoAdShow(unionId: String, pname: String, fn: (Int, String, String?) -> Unit) {
        // skipLoading defaults to false for this overload.
        fullVideoAdShow(unionId, pname, false, fn)
    }

    @JvmStatic
    fun fullVideoAdShow(unionId: String, pname: String, skipLoading: Boolean, fn: (Int, String, String?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "fullVideoAdShow" }
        // With skipLoading false, as from the shorter overloads, ShowOptions is built with that
        // flag explicitly.
        AdSession.fullVideoAd(VideoEventType.VideoShow, AdOptions.ShowOptions(pname, skipLoading), fn)
    }

    @JvmStatic
    fun fullVideoAdShow(pname: String, fn: (Int, String, String?) -> Unit) {
        // Passes an empty unionId, then on through the overload that sets skipLoading to false.
        fullVideoAdShow("", pname, fn)
    }


    /**
     * 13.appopen ad preload
     *   预加载appopen广告
     */
    @JvmStatic
    fun appOpenAdLoad() {
        // Nothing reaches the caller; the code and the returned data string are written to the
        // log.
        AdSession.appOpenAd(VideoEventType.VideoPreload, AdOptions.PreloadOptions(false)) { code, _, data ->
            Napier.i(tag = "appOpenAdLoad") { "unionId=$data,ret=$code" }
        }
    }


    /**
     * 14.appopen ad start
     *   开始显示appopen广告
     */
    @JvmStatic
    fun appOpenAdStart(fn: (Int, String, String?) -> Unit) {
        // "start" is the placement name used when the caller gives none.
        appOpenAdStart("start", fn)
    }

    @JvmStatic
    fun appOpenAdStart(pname: String, fn: (Int, String, String?) -> Unit) {
        // App-open shows always pass true as the second ShowOptions argument, unlike full-screen
        // video, where it is caller-chosen.
        AdSession.appOpenAd(VideoEventType.VideoShow, AdOptions.ShowOptions(pname, true), fn)
    }


    /**
     * 15.appopen ad stop
     *   结束显示appopen广告
     */
    @JvmStatic
    fun appOpenAdStop() {
        // Sends the event id with no payload and no callback.
        EventDispatcher2.send(SdkEvent.AdOpenAppStop.ordinal)
    }


    /**
     * 16.Charge Set Callback
     *   内购设置回调
     */
    @JvmStatic
    fun chargeSetCallback(fn: (Int, String, ChargeResult?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "chargeSetCallback" }
        // The callback itself is the payload. send returns nothing, so registration gives no
        // confirmation.
        EventDispatcher2.send(SdkEvent.ChargeSetCallback.ordinal, fn)
    }


    /**
     * 17.Charge Request
     *   发起内购请求
     *
     *   code不为1时显示错误描述
     */
    @JvmStatic
    fun charge(productId: String) {
        // Wraps the bare product id in ChargeOptions with its other fields left at their defaults.
        charge(ChargeOptions(productId))
    }

    @JvmStatic
    fun charge(options: ChargeOptions) {
        Napier.d(tag = Sdk::class.simpleName) { "charge" }
        // The caller passes no callback here. A result code other than 1, such as 0 or -1, shows
        // message as a toast, code 1 shows nothing, and the result data is ignored.
        EventDispatcher2.request(SdkEvent.Charge.ordinal, options) { code, message, _: Any? ->
            if (code != 1)
                showToast(message)
        }
    }


    /**
     * 18.Charge Products
     *   查询商品列表
     */
    @JvmStatic
    fun chargeProducts(list: List<String>, fn: (Int, String, List<ProductInfo>?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "chargeProducts" }
        EventDispatcher2.request(SdkEvent.ChargeProducts.ordinal, list, fn)
    }


    /**
     * 19.Charge Recovery
     *   恢复内购，code不为1时显示错误描述
     */
    @JvmStatic
    fun chargeRecovery() {
        Napier.d(tag = Sdk::class.simpleName) { "chargeRecovery" }
        // Same handling as charge: only codes other than 1 surface, as a toast, and no callback
        // reaches the caller.
        EventDispatcher2.fetch(SdkEvent.ChargeRecovery.ordinal) { code, message, _: Any? ->
            if (code != 1) showToast(message)
        }
    }


    /**
     * 20.charge finish
     *
     *   无回调，只需要传入orderSn
     */
    @JvmStatic
    fun chargeFinish(orderSn: String) {
        Napier.d(tag = Sdk::class.simpleName) { "chargeFinish" }
        // The order serial number is the only payload; no result is reported back.
        EventDispatcher2.send(SdkEvent.ChargeFinished.ordinal, orderSn)
    }


    /**
     * 21.update User
     *   更新用户信息
     */
    @JvmStatic
    fun updateUser(options: UserUpdateOptions, fn: (Int, String, Any?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "updateUser" }
        // options is the payload, and fn receives the result with untyped data.
        EventDispatcher2.request(SdkEvent.UpdateUser.ordinal, options, fn)
    }


    /**
     * 22.get User
     *   获取用户信息，空值以空字符串代替
     */
    @JvmStatic
    fun getUser(): UserProfile {
        // Reads synchronously from SdkState.pipeline rather than through the dispatcher. A null
        // nickName or avatarUrl becomes "", loginType is turned into a name by
        // UserSession.loginTypeName, and chargeSn, uid and isNewUser are passed through unchanged.
        return SdkState.pipeline.run {
            UserProfile(
                nickName ?: "",
                avatarUrl ?: "",
                UserSession.loginTypeName(loginType),
                chargeSn,
                uid,
                isNewUser
            )
        }
    }


    /**
     * 23.data save
     *   数据存储
     */
    @JvmStatic
    fun dataSave(d: String) {
        Napier.d(tag = Sdk::class.simpleName) { "dataSave" }
        // Saving goes straight to the DataSaver instance with no callback, while dataRead goes
        // through the dispatcher, so a read is not ordered against a save by this code.
        DataSaver.getInstance().saveData(d)
    }


    /**
     * 24.data read
     *   数据读取
     */
    @JvmStatic
    fun dataRead(fn: (Int, String, String?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "dataRead" }
        // The stored data comes back to fn as a nullable String.
        EventDispatcher2.fetch(SdkEvent.DataRead.ordinal, fn)
    }


    /**
     * 25.Leaderboard initialize
     *   排行榜初始化
     */
    @JvmStatic
    fun lbQueryInit(options: LbQueryOptions) {
        Napier.d(tag = Sdk::class.simpleName) { "lbQueryInit" }
        // Sends the query options without a callback; lbGlobalQuery later uses the global type
        // with its own up flag.
        EventDispatcher2.send(SdkEvent.LeaderboardQueryInit.ordinal, options)
    }


    /**
     * 26.Leaderboard query global
     *   排行榜查询全球
     *   up 默认为false
     */
    @JvmStatic
    fun lbGlobalQuery(fn: (Int, String, List<LeaderboardEntry>?) -> Unit) {
        // up defaults to false.
        lbGlobalQuery(false, fn)
    }

    @JvmStatic
    fun lbGlobalQuery(up: Boolean, fn: (Int, String, List<LeaderboardEntry>?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "lbGlobalQuery - $up" }
        // The payload is a Pair of the global query type and the up flag, for example (global,
        // true) when up is requested.
        EventDispatcher2.request(SdkEvent.LeaderboardQuery.ordinal, Pair(LbQueryOptions.Type.global, up), fn)
    }


    /**
     * 27.Leaderboard commit score
     *   排行榜提交成绩
     */
    @JvmStatic
    fun lbScore(score: Int) {
        Napier.d(tag = Sdk::class.simpleName) { "lbScore" }
        // The score is sent as a bare Int with no callback.
        EventDispatcher2.send(SdkEvent.LeaderboardScore.ordinal, score)
    }


    /**
     * 28.Push a tracking event
     *   点位事件上报
     */
    @JvmStatic
    fun pushEvent(event: String, data: Map<String, Any>) {
        Napier.d(tag = Sdk::class.simpleName) { "pushEvent-$event" }
        // Bypasses the dispatcher and hands the event name and data map to SdkState.tracker.
        SdkState.tracker.track(event, data, true)
    }


    /**
     * 29.request a view for rate the app
     *   好评
     */
    @JvmStatic
    fun requestReview(fn: (Int, String, Any?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "requestReview" }
        // The review request uses the RequestView event id.
        EventDispatcher2.fetch(SdkEvent.RequestView.ordinal, fn)
    }


    /**
     * 30.Social from
     *   社交平台来源
     */
    @JvmStatic
    fun socialFrom(fn: (Int, String, SocialResult?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "socialFrom" }
        // Fetches with no payload; the result arrives in fn as a nullable SocialResult.
        EventDispatcher2.fetch(SdkEvent.SocialFrom.ordinal, fn)
    }


    /**
     * 31.Social invite
     *   社交平台发送邀请
     */
    @JvmStatic
    fun socialInvite(type: String, fn: (Int, String, Any?) -> Unit) {
        // Missing name and ext are filled with null before building ChannelInfo.
        socialInvite(type, null, null, fn)
    }

    @JvmStatic
    fun socialInvite(type: String, name: String, fn: (Int, String, Any?) -> Unit) {
        // Only ext is left null here.
        socialInvite(type, name, null, fn)
    }

    @JvmStatic
    fun socialInvite(type: String, name: String?, ext: String?, fn: (Int, String, Any?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "socialInvite" }
        // type, name and ext travel together as one ChannelInfo payload.
        EventDispatcher2.request(SdkEvent.SocialInvite.ordinal, ChannelInfo(type, name, ext), fn)
    }


    /**
     * 32.Social invite reward
     *   社交平台领取邀请好友的奖励
     */
    @JvmStatic
    fun socialInviteReward(fn: (Int, String, Any?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "socialInviteReward" }
        // Fetch with no payload; the reward outcome arrives only through fn.
        EventDispatcher2.fetch(SdkEvent.SocialInviteReward.ordinal, fn)
    }


    /**
     * 33.Social invite count
     *   社交平台查询邀请了多少好友
     */
    @JvmStatic
    fun socialInviteCount(fn: (Int, String, Int?) -> Unit) {
        // Passes a null name.
        socialInviteCount(null, fn)
    }

    @JvmStatic
    fun socialInviteCount(name: String?, fn: (Int, String, Int?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "socialInviteCount" }
        // The payload is the name itself, which may be null, and the count arrives as a nullable
        // Int.
        EventDispatcher2.request(SdkEvent.SocialInviteCount.ordinal, name, fn)
    }


    /**
     * 34.link channels
     *    绑定账号
     *
     *   type: 绑定类型
     */
    @JvmStatic
    fun link(type: String, fn: (Int, String, Any?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "link" }
        // The link type string is the whole payload.
        EventDispatcher2.request(SdkEvent.Link.ordinal, type, fn)
    }


    /**
     * 35.linkSwitch
     */
    @JvmStatic
    fun linkSwitch(ok: Boolean, fn: (Int, String, LoginResult?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "linkSwitch - $ok" }
        // The Boolean ok is the payload, and the result comes back as a LoginResult rather than
        // untyped data.
        EventDispatcher2.request(SdkEvent.LinkSwitch.ordinal, ok, fn)
    }


    /**
     * 36.unlink channels
     *    解绑账号
     *
     *   type: 解绑类型
     */
    @JvmStatic
    fun unlink(type: String, fn: (Int, String, Any?) -> Unit) {
        Napier.d(tag = Sdk::class.simpleName) { "unlink" }
        // Mirrors link, using the Unlink event id and the same string payload.
        EventDispatcher2.request(SdkEvent.Unlink.ordinal, type, fn)
    }

}
