package com.ads

import com.ads.LeaderboardEvent.UserInfoData
import kotlinx.serialization.json.JsonObject

class LeaderboardManager : AdRegistry {
    private val queryOffsets = mutableMapOf<LbQueryOptions.Type, QueryOffset>()

    override fun getTypedListeners(): List<EventDispatcher3<*>> = emptyList()
    override fun getAdapters(): List<EventHandler<*, *>> = listOf(
        NotifyHandler(ApiCode.LeaderboardScore.ordinal, ::onScore).requireStates(ApiCode.Login.ordinal),
        CallbackHandler(ApiCode.LeaderboardUserInfo.ordinal, ::callUserInfo).requireStates(ApiCode.Login.ordinal),
        NotifyHandler(ApiCode.LeaderboardQueryInit.ordinal, ::onQueryInit),
        CallbackHandler(ApiCode.LeaderboardQuery.ordinal, ::onQuery).requireStates(ApiCode.Login.ordinal),
    )

    private fun onScore(event: Int, score: Int, context: HandlerContext) {
        // Scores are dropped here, while callUserInfo replies Success in the same case.
        if (!AppCore.session.verbose) {
            LOGGER.log { "onScore not support leaderboard" }
            return
        }

        if (score <= 0) {
            LOGGER.log { "onScore score <= 0 - $score" }
            return
        }

        SignedRequest.sendWithPath(
            "/proxygo/sdk/leaderboard/user",
            Leaderboard.getClient(),
            Request("POST", ""),
            mapOf(
                "score" to ParamValue("${score}_^${AppCore.settings.sessionId}")
            ),
            4
        ) { err, _, _ ->
            if (err != null) {
                LOGGER.error { "updateScore fail" }
            }
        }
    }

    private fun callUserInfo(
        event: Int,
        data: UserInfoData,
        context: HandlerContext
    ) {
        if (!AppCore.session.verbose) {
            LOGGER.log { "callUserInfo not support leaderboard" }
            EventBridge.reply(event, 1, ResultCode.Success.ordinal)
            return
        }

        val userId = AppCore.pipeline.getUserId()!!
        val payload = mutableMapOf<String, String>()
        if (!data.name.isNullOrEmpty()) {
            // A field is sent only if it differs from the cached value or nothing is cached yet.
            if (RequestHelper.accessor.getString(CacheKeys.lbNameKey(userId)).let { it.isNullOrEmpty() || it != data.name }) {
                payload["displayname"] = data.name
            }
        }

        if (!data.photo.isNullOrEmpty()) {
            if (RequestHelper.accessor.getString(CacheKeys.lbPlayerKey(userId)).let { it.isNullOrEmpty() || it != data.photo }) {
                payload["photourl"] = data.photo
            }
        }

        if (!data.country.isNullOrEmpty()) {
            if (RequestHelper.accessor.getString(CacheKeys.lbCounterKey(userId)).let { it.isNullOrEmpty() || it != data.country }) {
                payload["country"] = data.country
            }
        }

        // Nothing changed, so the reply is Success without a request.
        if (payload.isEmpty()) {
            LOGGER.log { "callUserInfo data is empty" }
            EventBridge.reply(event, 1, ResultCode.Success.ordinal)
            return
        }

        SignedRequest.sendWithPath(
            "/proxygo/sdk/leaderboard/user",
            Leaderboard.getClient(),
            Request("POST", ""),
            payload,
            4
        ) { err, _, _ ->
            if (err != null) {
                LOGGER.error { "updateUserInfo fail" }
                EventBridge.reply(event, 0, ResultCode.Fail.ordinal)
            } else {
                LOGGER.log { "updateUserInfo success" }

                // The cache is written only after a successful request, so fields from a failed
                // request are sent again on the next call.
                payload["displayname"]?.let {
                    RequestHelper.accessor.putString(CacheKeys.lbNameKey(userId), it)
                }

                payload["photourl"]?.let {
                    RequestHelper.accessor.putString(CacheKeys.lbPlayerKey(userId), it)
                }

                payload["country"]?.let {
                    RequestHelper.accessor.putString(CacheKeys.lbCounterKey(userId), it)
                }

                EventBridge.reply(event, 1, ResultCode.Success.ordinal)
            }
        }
    }

    private fun onQueryInit(event: Int, options: LbQueryOptions, context: HandlerContext) {
        // This replaces any earlier QueryOffset for this type, which resets both cursors to null.
        queryOffsets[options.type] = QueryOffset(options)
    }

    private fun onQuery(
        event: Int,
        data: Pair<LbQueryOptions.Type, Boolean>,
        context: HandlerContext
    ) {
        val offset = queryOffsets[data.first]
        if (offset == null) {
            LOGGER.warn { "onQuery should call onQueryInit before - ${data.first}" }
            EventBridge.reply(event, 0, ResultCode.Fail.ordinal)
            return
        }

        // true continues from firstOffset with a "1&" prefix and false from lastOffset with "0&".
        // An empty string is sent while that cursor is still null, as on the first query after
        // onQueryInit.
        val offsetStr = if (data.second) {
            if (!offset.firstOffset.isNullOrEmpty()) {
                "1&${offset.firstOffset}"
            } else {
                ""
            }
        } else {
            if (!offset.lastOffset.isNullOrEmpty()) {
                "0&${offset.lastOffset}"
            } else ""
        }

        // The callback is queued before the request is sent. Every path in the response handler
        // emits to callbackId, and null always means failure.
        val callbackId = context.eventQueue.enqueue { _, result: Triple<String, String, List<LeaderboardEntry>>?, _ ->
            if (result == null) {
                EventBridge.reply(event, 0, ResultCode.Fail.ordinal)
                return@enqueue
            }

            // Only the cursor for the queried direction moves, and the other keeps its earlier
            // value. On any failure result is null and neither cursor changes.
            if (data.second) {
                offset.firstOffset = result.first
            } else {
                offset.lastOffset = result.second
            }

            EventBridge.reply(event, 1, ResultCode.Success.ordinal, result.third)
        }

        SignedRequest.sendWithPath(
            "/proxygo/sdk/leaderboard/query",
            Leaderboard.getClient(),
            Request("POST", ""),
            mapOf(
                "limit" to offset.options.size,
                "user_before" to offset.options.numOfBeforeUser,
                "type" to offset.options.type.name,

                "offset" to offsetStr,
                "data" to null
            ),
            4
        ) { err, response, extra ->
            if (err != null) {
                EventBridge.emit(callbackId, null)
                return@sendWithPath
            }

            // This throws if the response or its JSON body is missing even though err is null.
            val content = response!!.jsonBody!!.getJsonObject("content")
            if (content == null) {
                ErrorReporter.report(Exception("leaderboardQuery content null - ${data.first}"))

                EventBridge.emit(callbackId, null)
                return@sendWithPath
            }

            val firstOffset = content.getString("firstOffset")
            val lastOffset = content.getString("lastOffset")

            // Both cursors must be non-empty. Otherwise the reply is Fail, so a stored cursor is
            // never replaced with an empty one.
            if (firstOffset.isNullOrEmpty() || lastOffset.isNullOrEmpty()) {
                ErrorReporter.report(Exception("leaderboardQuery content[firstOffset/lastOffset] empty - ${data.first}"))

                EventBridge.emit(callbackId, null)
                return@sendWithPath
            }

            val entries = content.getArray("data")
            if (entries == null) {
                ErrorReporter.report(Exception("leaderboardQuery content[data] null - ${data.first}"))

                EventBridge.emit(callbackId, null)
                return@sendWithPath
            }

            EventBridge.emit(
                callbackId,
                Triple(
                    first = firstOffset,
                    second = lastOffset,
                    third = entries.mapNotNull { it as? JsonObject }.mapNotNull { Leaderboard.parseScore(it) }
                )
            )
        }
    }


    /**
     * Equality and hashCode use only options, because cursors declared in the body are excluded.
     */
    data class QueryOffset(val options: LbQueryOptions) {
        var firstOffset: String? = null
        var lastOffset: String? = null
    }

    companion object {
        private val LOGGER = Logger2(LeaderboardManager::class)
    }
}
