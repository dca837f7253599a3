/*
 * Fetches the current user's info from the server after login and applies it to the shared
 * SdkState pipeline. requestUserInfo registers a handler with EventDispatcher2, then sends a
 * signed POST. It dispatches null to that handler on error or missing content; otherwise it
 * dispatches the content together with the request map. handleContent checks the echoed data and
 * ignores results for a user who is no longer current. It then updates region, token, notice and
 * leaderboard profile, and reports login success or logout to the LoginEventHandler.
 */
package com.ads

import com.ads.LeaderboardEvent.UserInfoData
import com.ads.UpdateManager.DisplayNameUpdateData
import kotlinx.serialization.json.JsonObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * callEvent defaults to the Login event id and is the event passed to callLogout and
 * handleLoginSuccess.
 */
class DeviceBinder(
    private val manager: LoginEventHandler,
    private val callEvent: Int = SdkEvent.Login.ordinal
) {

    fun requestUserInfo(
        userId: String,
        platformIdToken: String?,
        shouldCallback: Boolean,
    ) {
        logger.d { "request start,uid=$userId" }
        // Receives the outcome through dispatch on this id. Null content means failure and
        // triggers a logout only when shouldCallback is set.
        val logHandlerId = EventDispatcher2.register(Int.MAX_VALUE) { _, content: Pair<JsonObject, Map<String, Any?>>?, _ ->
            if (content == null) {
                if (shouldCallback) {
                    manager.callLogout(event = callEvent)
                }
            } else {
                handleContent(userId, shouldCallback, content.first, content.second)
            }
        }
        SignedRequest.send(
            HttpRequest(
                method = "POST",
                url = SdkState.buildUrl("/sdk/user/info"),
                tries = Int.MAX_VALUE,
            ),
            mapOf(
                "id_token" to platformIdToken,
                "type" to "login",
                "channel" to AppConfig2.channel
            ),
            7,
            shouldCallback,
        ) { error, response, reqMap ->
            if (error != null) {
                EventDispatcher2.dispatch(logHandlerId, null)
            } else {
                // response is used only when error is null. A body without a "content" object is
                // reported and handled like a failure.
                val content = getJsonObject(response!!.jsonBody, "content")
                if (null == content) {
                    ErrorReporter.report(AdException("requestUserInfo_fail", "content empty"))
                    EventDispatcher2.dispatch(logHandlerId, null)
                } else {
                    EventDispatcher2.dispatch(logHandlerId, content to reqMap)
                }
            }
        }
    }

    private fun handleContent(userId: String, shouldCallback: Boolean, content: JsonObject, reqMap: Map<String, Any?>) {
        logger.d { "handleContent,content=$content" }

        // The "data" field is optional. When present, parseSegments splits it; the first segment
        // must equal the request map's "time", and the second must be "1", which is assumed when
        // absent.
        getString(content, "data")?.let { data ->
            val time = reqMap["time"].toString()
            val split = SignedRequest.parseSegments(data)
            logger.d {
                "handleContent,content[data]=$split"
            }

            // For example, with time "1700", segments ["1700","1"] or ["1700"] pass, while
            // ["1700","0"] or ["1699","1"] report and schedule the exit.
            if (split.getOrNull(0) != time || split.getOrElse(1) { "1" } != "1") {
                ErrorReporter.report(AdException("userInfoHandleContent_fail", "data[status]!=1"))
                logger.i { "exit" }
                // time or status mismatch: exit the app after a short delay
                Delayer.postDelayedOnMain(3.0.toDuration(DurationUnit.SECONDS)) {
                    System.exit(1)
                }
                // Skips every update and callback, so neither success nor logout is signalled
                // before the exit.
                return
            }
        }

        with(SdkState) {
            // Drops the response without any callback when the pipeline's current user differs
            // from userId.
            if (userId != pipeline.userId) {
                return
            }

            //region更新
            val apiRegion = getString(content, "api_region") ?: ""
            val country = getString(content, "country") ?: ""
            // The display name update is dispatched only when the server sends a non-empty
            // api_region and checkRegion accepts it with the country.
            if (apiRegion.isNotEmpty() && pipeline.checkRegion(apiRegion, country)) {
                val uid = UserSession.encode(userId)
                EventDispatcher2.dispatch(
                    SdkEvent.DisplayNameUpdate.ordinal, DisplayNameUpdateData(uid, pipeline.userSnapshot)
                )
            }

            if (shouldCallback) {
                // Success is reported before the token and notice below are applied.
                manager.handleLoginSuccess(callEvent);
            }

            getString(content, "token")?.let { tk ->
                if (tk.isNotEmpty()) {
                    // An empty or missing token leaves the stored one unchanged.
                    pipeline.tokenRef.value = tk
                }
            }
            val notice = getString(content, "notice")
            // Only an is_force_notice of 1 makes the dialog forced; a missing value counts as 0.
            val isForceNotice = getLongOrDefault(content, "is_force_notice", 0L)
            notice?.let {
                if (it.isNotEmpty()) {
                    showDialog(it, isForceNotice == 1L)
                }
            }
            // The leaderboard profile refresh is posted to the main thread, and its result code is
            // only logged.
            Delayer.postToMain {
                EventDispatcher2.request(SdkEvent.LeaderboardUserInfo.ordinal,
                    UserInfoData(pipeline.userName, pipeline.photoUrl, pipeline.country)
                ) { ret: Int, _: String, _: Any? ->
                    logger.d {
                        "update lb user, ret - $ret"
                    }
                }
            }
        }
    }

    companion object {
        private val logger = Logger<DeviceBinder>()
    }
}
