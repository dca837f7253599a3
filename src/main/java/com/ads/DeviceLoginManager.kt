/*
 * Runs a device-based login. It reads or creates a persisted device id, hands it to the pipeline
 * and reports the login. It then requests an auth token through a listener registered with
 * EventDispatcher2. sendLogin fetches the token and dispatches the outcome to that listener: 1
 * means retry and null means abort; with a token it signs in with it. A LoginResult3 reaching the
 * listener is applied by completeLogin. One AtomicBoolean is shared by all resends of a request
 * and decides whether Login is still to be answered.
 */
package com.ads

import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic

internal class DeviceLoginManager(private val manager: LoginEventHandler) {
    companion object {
        private val LOG = Logger(DeviceLoginManager::class)
    }

    fun login(interactive: Boolean) {
        LOG.log { "login start" }
        val (deviceId, invalidTime, newGenerate) = getDeviceUid()
        SdkState.pipeline.setDeviceUid(deviceId, invalidTime to true)
        var bLogout = false
        // bLogout becomes the clear flag (a callback is needed): the first token answers Login,
        // and an abandoned login logs out.
        if (!SdkState.started.value) {
            manager.logout()
            bLogout = true
        }
        manager.reportLogin("device", "device", newGenerate)
        requestUserToken(deviceId, bLogout, interactive)
    }

    /**返回deviceId，生成时间，是否重新生成*/
    fun getDeviceUid(): Triple<String, Long, Boolean> {
        // The stored value has the form "timestamp^deviceUid", for example "123^d:x_y", which
        // yields time 123 and id "d:x_y"; limit 2 keeps any further '^' inside the id.
        val prefs = MmkvStore.getInstance()!!
        val stored = prefs.getString(CacheKeys.deviceUid)
        if (!stored.isNullOrEmpty()) {
            val list = stored.split('^', limit = 2)
            if (list.size == 2) {
                //时间戳，deviceUid
                if (list[0].isNotEmpty() && list[1].isNotEmpty()) {
                    // An unparsable timestamp still reuses the stored id, with the current time,
                    // and reports it as not regenerated.
                    val time = list[0].toLongOrNull() ?: System.currentTimeMillis()
                    return Triple(list[1], time, false)
                }
            }
        }
        // With no usable stored value, a new id is built from the settings device id plus 30
        // random characters and saved with the current time, so the next call reuses it.
        val deviceId = "d:${SdkState.settings.deviceId}_${randomString(30)}"
        val current = System.currentTimeMillis()
        val value = "${current}^$deviceId"
        MmkvStore.getInstance()!!.putString(CacheKeys.deviceUid, value, true)
        return Triple(deviceId, current, true)
    }

    fun requestUserToken(userId: String, clear: Boolean, interactive: Boolean) {
        LOG.log { "requestUserToken start" }
        // Shared by every resend of this request, so clearing it in sendLogin holds for all later
        // attempts.
        val shouldCallback = atomic(clear)
        var retryCount = 0
        // 需要回调且为交互式登录时只处理一次，否则一直监听
        val times = if (clear && interactive) 1 else Int.MAX_VALUE
        // retryCount counts every event of any kind, not only failures.
        val event = EventDispatcher2.register(times) { eventId, data: Any?, context ->
            retryCount++
            when (data) {
                1 -> {
                    if (eventId != -1) {
                        //协议失败，3秒后重发自己
                        Delayer.postDelayedOnMain(3.0.seconds) {
                            sendLogin(userId, shouldCallback, eventId)
                        }
                    }
                }

                is LoginResult3 -> {
                    // Removing the listeners ends the resend loop once a sign-in result arrives.
                    context.eventQueue.removeListeners(eventId)
                    completeLogin(data)
                }

                is Throwable -> {
                    // Reports the 1st, 6th, 11th and later failures at that spacing, so a long
                    // outage sends one report per five attempts.
                    if (retryCount % 5 == 1) {
                        //协议失败,上报,避免上报太多
                        ErrorReporter.report(AdException(
                            "LoginCustomToken_fail", "times=${retryCount},${data.message}", data))
                    }
                    if (eventId != -1) {
                        //协议失败，3秒后重发自己
                        Delayer.postDelayedOnMain(3.0.seconds) {
                            sendLogin(userId, shouldCallback, eventId)
                        }
                    }
                }

                // null means the user id changed mid-request; logout runs only if Login has not
                // been answered yet.
                null -> {
                    context.eventQueue.removeListeners(eventId)
                    if (shouldCallback.value) {
                        manager.logout()
                    }
                }
            }
        }
        // The first attempt gets the registered event id, so every outcome of sendLogin reaches
        // the listener above.
        sendLogin(userId, shouldCallback, event)
    }

    fun sendLogin(userId: String, shouldCallback: AtomicBoolean, finishEvent: Int) {
        // Every outcome goes back to finishEvent, so retries and aborts are decided in the
        // listener and not here.
        AuthApi().requestAuth(userId, 1) { token ->
            if (token == null) {
                EventDispatcher2.dispatch(finishEvent, 1, true)
            } else if (userId != SdkState.pipeline.userId) {
                //退出过程中登录成功，退出登录
                EventDispatcher2.dispatch(finishEvent, null, true)
            } else {
                SdkState.pipeline.updateTokens(token.err, token.tokenResult)
                // Cleared after the first token so later resends never answer Login again.
                if (shouldCallback.value) {
                    manager.handleLoginSuccess()
                    shouldCallback.value = false
                }
                manager.authManager.signInWithCustomToken(token.userId, finishEvent)
            }
        }
    }

    /**
     * The PlatformLogin event is dispatched whether or not tryLogin succeeds. The display-name
     * update goes out only when tryLogin succeeds.
     */
    fun completeLogin(user: LoginResult3) {
        val deviceId = UserSession.encode(user.uid)
        if (SdkState.pipeline.tryLogin(deviceId, false, user, "device")) {
            EventDispatcher2.dispatch(SdkEvent.DisplayNameUpdate.ordinal, UpdateManager.DisplayNameUpdateData(user.uid, SdkState.pipeline.currentStorage()))
        }
        LOG.log { "send PlatformLogin" }
        EventDispatcher2.dispatch(SdkEvent.PlatformLogin.ordinal, 1)
        // Each string later passed to this handler triggers a fresh user info request for the
        // encoded id.
        user.addHandler(EventDispatcher2.register { _, data: String?, _ ->
            // Once the app has started, the user info request answers Login (as in LoginFlow).
            DeviceBinder(manager).requestUserInfo(deviceId, data, SdkState.started.value)
        })
    }
}
