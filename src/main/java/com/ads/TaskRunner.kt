/*
 * Runs an ad flow for one placement: `start` preloads ads from the subclass's loaders under a
 * timeout, and `show` picks the best available ad and displays it. Both report results through
 * `Reporter` and skip all loading when `AppGraph.initialized` is set. `start` fires `requestAd` on
 * every loader and waits on a shared `onReady` closure that reports once, either after each active
 * loader has answered or when the timer fires. The private `session` field carries a finished
 * preload from one `start` call to a later `start` that asks for the selection, and `handlers` is
 * shared with each `AdShowSession` built in `show`.
 */
package com.ads

import kotlin.time.Duration.Companion.seconds

abstract class TaskRunner(val name: String, val loadActionId: Int, val showActionId: Int) {

    /**
     * Tagged with the runtime class, so subclasses log under their own class rather than
     * `TaskRunner`.
     */
    val scope = Logger(this::class)

    /**
     * Keyed by statement id; the same map instance is handed to every `AdShowSession`, so entries
     * written here are visible to it.
     */
    val handlers = mutableMapOf<String, Listener>()

    /**
     * Set only when a preload finishes with fresh ads while `passSelection` is false, and cleared
     * when a later `start` hands it over.
     */
    private var session: StatementInfo? = null

    /**
     * Returns at the first loader reporting a fresh ad at the current time, and returns false for
     * an empty list.
     */
    private fun hasFreshAd(loaders: List<BaseAdLoader>): Boolean {
        // at least one ad is fresh
        val now = System.currentTimeMillis()

        for (loader in loaders)
            if (loader.isAdFresh(now))
                return true

        return false
    }

    /**
     * 表示是否能直接处理handler，而不是走一遍与之前相同的流程
     */
    open fun canHandle(session: StatementInfo, handler: ClickHandler): Boolean {
        // With this default, `show` always goes on to choose an ad; an override returning true
        // makes `show` return without invoking `handler.callback`.
        return false
    }

    /**
     * 选择一个可用的广告并展示
     */
    open fun show(actionId: Int, handler: ClickHandler, context: AdContext) {

        scope.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) + handler.name }


        if (AppGraph.initialized.value) {
            // 初始化了，直接调用回调函数
            scope.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
            handler.callback(1, EventKind.SUCCESS.toResultString(), "")
        } else {
            // The progress dialog is shown and dismissed only for non-retry handlers, so both
            // checks must stay paired.
            if (!handler.retry) {
                UiHelper.showProgress()
            }

            Reporter.postWithCallback(loadActionId, true) { status, _, result ->
                if (!handler.retry)
                    UiHelper.dismissDialog()

                // Status 1 is the only success path; any other status reports failure straight to
                // the handler.
                if (status == 1) {
                    val statement = result.session

                    //如果可以处理自身，则直接返回
                    if (canHandle(statement, handler)) {
                        scope.debug { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
                        return@postWithCallback
                    }

                    // 获得第一个
                    val ad = choose(result.tasks)
                    // `choose` returns null only when no loader had any ad available.
                    if (ad == null) {
                        scope.warn { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
                        handler.callback(0, EventKind.FAILURE.toResultString(), "")
                        return@postWithCallback
                    }

                    scope.log {
                        StringCipher.decode(byteArrayOf(), byteArrayOf()) + ad.loader +
                            StringCipher.decode(byteArrayOf(), byteArrayOf(10)) + ad.priority +
                            StringCipher.decode(byteArrayOf(), byteArrayOf()) + ad.timeMillis
                    }

                    // 展开新获取到的广告
                    val showSession = AdShowSession(
                        scope,
                        handlers,
                        ad.loader,
                        statement,
                        handler.name
                    )

                    // Registered under the statement id before `showAd`, so the show session,
                    // which shares `handlers`, can find the callback; it starts disabled.
                    handlers[statement.id] = Listener(handler.callback, false)

                    ad.loader.showAd(statement, ad, showSession)

                    // 发起超时
                    showSession.scheduleTimeout()

                } else {
                    handler.callback(0, EventKind.FAILURE.toResultString(), "")
                }
            }
        }
    }

    /**
     * 开始请求
     */
    fun start(actionId: Int, passSelection: Boolean, context: AdContext) {

        scope.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) + passSelection }

        if (AppGraph.initialized.value) {
            // 不需要初始化，直接回调成功
            scope.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
            Reporter.postRequest(actionId, 1, EventKind.SUCCESS.ordinal, "")
        } else {
            // 检查已有的 session 是否还有新鲜的广告
            val loaders = getTasks()
            // Copied to a local so the null check and the later handover refer to the same
            // statement.
            val pending = session

            if (pending != null && hasFreshAd(loaders)) {
                //传递初始化信息
                if (passSelection) {
                    // Cleared before reporting, so a stored selection is handed over at most once.
                    session = null
                    val result = Selection(pending, loaders)
                    Reporter.postRequest(actionId, 1, EventKind.SUCCESS.ordinal, result)
                } else {
                    Reporter.postRequest(actionId, 1, EventKind.SUCCESS.ordinal, "")
                }
            } else {
                val statement = StatementInfo(name)

                AdEventLogger.sendLog(
                    StringCipher.decode(byteArrayOf(), byteArrayOf(10)),
                    statement,
                    null,
                    null,
                    mutableMapOf()
                )

                // Only active loaders are awaited. If none is active, the set starts empty and the
                // first callback of any kind triggers the report.
                val notified =
                    mutableSetOf<String>()
                //需要通知的列表
                for (loader in loaders)
                    if (loader.isActive)
                        notified.add(loader.adType)

                val timeoutSeconds = AppGraph.timeoutSeconds.value
                // Ensures exactly one report per `start`, whichever of the loader callbacks or the
                // timer arrives first.
                var reported = false

                val onReady =
                    fun(adType: String, result: Int) {
                        if (reported) return

                        // Result 2 is the timeout signal and stops the wait for outstanding
                        // loaders. Example: with active loaders A and B, A's callback leaves {B}
                        // and returns; B's callback empties the set and reports; a timer firing
                        // afterwards sees `reported` and does nothing.
                        if (result == 2) {
                            notified.clear()
                        } else {
                            notified.remove(adType)
                            if (notified.isNotEmpty()) {
                                // 还有没有回调的
                                return
                            }
                        }
                        reported = true

                        // The outcome depends only on whether any loader now has a fresh ad, not
                        // on which event ended the wait, so a timeout can still report success.
                        if (hasFreshAd(loaders)) {
                            AdEventLogger.sendLog(
                                StringCipher.decode(byteArrayOf(), byteArrayOf(10)),
                                statement,
                                null,
                                null,
                                mutableMapOf()
                            )

                            // 刚好没有了，那就直接回调好啦
                            if (passSelection) {
                                val response = Selection(statement, loaders)

                                Reporter.postRequest(
                                    actionId,
                                    1,
                                    EventKind.SUCCESS.ordinal,
                                    response
                                )
                            } else {
                                // Kept so that a later `start` with `passSelection` can reuse this
                                // statement while its ads stay fresh.
                                session = statement
                                Reporter.postRequest(
                                    actionId,
                                    1,
                                    EventKind.SUCCESS.ordinal,
                                    ""
                                )
                            }

                        } else {

                            // Only a timed-out failure sends the extra log carrying
                            // `timeoutSeconds`.
                            if (result == 2) {
                                // 超时上报
                                AdEventLogger.sendLog(
                                    StringCipher.decode(byteArrayOf(), byteArrayOf(10)),
                                    statement,
                                    null,
                                    null,
                                    mutableMapOf(
                                        StringCipher.decode(byteArrayOf(), byteArrayOf()) to
                                            StringCipher.decode(byteArrayOf(), byteArrayOf()) + timeoutSeconds,
                                        StringCipher.decode(byteArrayOf(), byteArrayOf()) to
                                            StringCipher.decode(byteArrayOf(), byteArrayOf()),
                                    ),
                                )
                            }

                            // 请求失败，新广告没有获取到
                            Reporter.postRequest(
                                actionId,
                                0,
                                EventKind.FAILURE.ordinal
                            )
                        }
                    }

                // One timestamp is shared by all requests in this round.
                val now = System.currentTimeMillis()
                for (adLoader in loaders)
                    adLoader.requestAd(now, statement, onReady)

                // 超时
                Delayer.instance.postDelayedOnMain(timeoutSeconds.seconds) {
                    // Runs on the main thread after `timeoutSeconds`. Its `adType` argument is not
                    // used, because result 2 clears the set.
                    onReady("", 2)
                }
            }
        }
    }

    /**
     * Called again on every `start`, and its result is also what `hasFreshAd` and `Selection` see.
     */
    abstract fun getTasks(): List<BaseAdLoader>

    /**
     * 选择并且排序
     */
    private fun choose(availableLoaders: List<BaseAdLoader>): AdResponse? {
        val availableAds = mutableListOf<AdResponse>()
        val now = System.currentTimeMillis()

        // 找出所有的可用广告
        for (loader in availableLoaders) {
            // Each loader appends its own currently available ads into the shared list.
            loader.collectAvailable(now, availableAds)
        }

        // With zero or one ad, the result is returned without sorting or any priority updates.
        if (availableAds.size <= 1) {
            return availableAds.firstOrNull()
        }

        if (availableAds.size > 1) {
            // 按照优先级排序
            availableAds.sortByDescending { it.priority }
        }

        // 获得最高级
        val current = availableAds[0]
        // After the descending sort, this is the runner-up; at least two entries exist here.
        val next = availableAds[1]

        // 提升所有
        availableAds.forEachIndexed { i, ad ->
            if (i == 0) {
                // The winner is updated with the runner-up's priority and time, and every other ad
                // with the winner's. Example: priorities 5, 3, 1 give `updateAfter(3, …)` on the
                // 5-ad and `updateBefore(5, …)` on both others.
                ad.updateAfter(next.priority, next.timeMillis)
            } else {
                ad.updateBefore(current.priority, current.timeMillis)
            }
        }

        return current
    }

    /**
     * `enabled` is mutable so holders of the shared `handlers` map can toggle it in place.
     */
    data class Listener(val callback: Callback, var enabled: Boolean)

    /**
     * 表示就绪的
     */
    data class Selection(
        val session: StatementInfo,
        val tasks: List<BaseAdLoader>
    )
}
