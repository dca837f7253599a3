/*
 * Sends a player's leaderboard score and profile fields to a signed HTTP endpoint, and pages
 * through leaderboard queries. getAdapters binds four SDK events to the private handlers. A query
 * type must first go through onQueryInit, which stores a QueryOffset in queryOffsets; onQuery then
 * reads and advances that cursor. onQuery enqueues a callback, sends the request, and the response
 * handler dispatches to the callback id with either null on failure or a Triple of new offsets and
 * parsed entries. Profile updates send only the fields that differ from values cached in
 * MmkvStore, and write them to the cache after the server accepts them.
 */
package com.ads

import com.ads.LeaderboardEvent.UserInfoData
import kotlinx.serialization.json.JsonObject

class LeaderboardManager : AdRegistry {
    /**
     * One paging cursor per query type; a later init for the same type replaces it.
     */
    private val queryOffsets = mutableMapOf<LbQueryOptions.Type, QueryOffset>()

    override fun getTypedListeners(): List<EventObserver<*>> = emptyList()
    /**
     * Score, user info and query events require the Login state; query init does not, so options
     * can be set before login.
     */
    override fun getAdapters(): List<EventStep<*, *>> = listOf(
        PairEventHandler(SdkEvent.LeaderboardScore.ordinal, ::onScore).requireStates(SdkEvent.Login.ordinal),
        CallbackHandler(SdkEvent.LeaderboardUserInfo.ordinal, ::callUserInfo).requireStates(SdkEvent.Login.ordinal),
        PairEventHandler(SdkEvent.LeaderboardQueryInit.ordinal, ::onQueryInit),
        CallbackHandler(SdkEvent.LeaderboardQuery.ordinal, ::onQuery).requireStates(SdkEvent.Login.ordinal),
    )

    /**
     * Returns early without any result dispatch when verbose is off or the score is not positive;
     * send errors are only logged.
     */
    private fun onScore(event: Int, score: Int, context: EventHandlerContext) {
        if (!SdkState.session.verbose) {
            LOGGER.log { "onScore not support leaderboard" }
            return
        }

        if (score <= 0) {
            LOGGER.log { "onScore score <= 0 - $score" }
            return
        }

        // The score is joined to the session id, so a score of 120 is sent as "120_^" followed by
        // the session id.
        SignedRequest.sendWithPath(
            "/proxygo/sdk/leaderboard/user",
            Leaderboard.getClient(),
            HttpRequest("POST", ""),
            mapOf(
                "score" to "${score}_^${SdkState.pipeline.sessionId()}"
            ),
            4
        ) { err, _, _ ->
            if (err != null) {
                LOGGER.error { "updateScore fail" }
            }
        }
    }

    /**
     * Always answers the event: Success when leaderboard is off or nothing changed, otherwise
     * Success or Fail after the request.
     */
    private fun callUserInfo(
        event: Int,
        data: UserInfoData,
        context: EventHandlerContext
    ) {
        if (!SdkState.session.verbose) {
            LOGGER.log { "callUserInfo not support leaderboard" }
            EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal)
            return
        }

        // The adapter requires Login, and !! throws if no user id is set.
        val userId = SdkState.pipeline.userId!!
        val payload = mutableMapOf<String, String>()
        if (!data.name.isNullOrEmpty()) {
            // A field is sent only when it differs from the cached value; a missing or empty cache
            // entry counts as different.
            if (MmkvStore.getInstance()!!.getString(CacheKeys.lbNameKey(userId)).let { it.isNullOrEmpty() || it != data.name }) {
                payload["displayname"] = data.name
            }
        }

        if (!data.photo.isNullOrEmpty()) {
            if (MmkvStore.getInstance()!!.getString(CacheKeys.lbPlayerKey(userId)).let { it.isNullOrEmpty() || it != data.photo }) {
                payload["photourl"] = data.photo
            }
        }

        if (!data.country.isNullOrEmpty()) {
            if (MmkvStore.getInstance()!!.getString(CacheKeys.lbCounterKey(userId)).let { it.isNullOrEmpty() || it != data.country }) {
                payload["country"] = data.country
            }
        }

        // Nothing changed, so success is reported without a network call.
        if (payload.isEmpty()) {
            LOGGER.log { "callUserInfo data is empty" }
            EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal)
            return
        }

        SignedRequest.sendWithPath(
            "/proxygo/sdk/leaderboard/user",
            Leaderboard.getClient(),
            HttpRequest("POST", ""),
            payload,
            4
        ) { err, _, _ ->
            if (err != null) {
                LOGGER.error { "updateUserInfo fail" }
                EventDispatcher2.dispatch(event, 0, ResultText.Fail.ordinal)
            } else {
                LOGGER.log { "updateUserInfo success" }

                // The cache is written only after success, so a failed update is sent again on the
                // next call.
                payload["displayname"]?.let {
                    MmkvStore.getInstance()!!.putString(CacheKeys.lbNameKey(userId), it)
                }

                payload["photourl"]?.let {
                    MmkvStore.getInstance()!!.putString(CacheKeys.lbPlayerKey(userId), it)
                }

                payload["country"]?.let {
                    MmkvStore.getInstance()!!.putString(CacheKeys.lbCounterKey(userId), it)
                }

                EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal)
            }
        }
    }

    /**
     * Re-initialising resets both cursors to null, so the next query starts without an offset.
     */
    private fun onQueryInit(event: Int, options: LbQueryOptions, context: EventHandlerContext) {
        queryOffsets[options.type] = QueryOffset(options)
    }

    private fun onQuery(
        event: Int,
        data: Pair<LbQueryOptions.Type, Boolean>,
        context: EventHandlerContext
    ) {
        val offset = queryOffsets[data.first]
        if (offset == null) {
            LOGGER.warn { "onQuery should call onQueryInit before - ${data.first}" }
            EventDispatcher2.dispatch(event, 0, ResultText.Fail.ordinal)
            return
        }

        // True pages from firstOffset with prefix "1&", false from lastOffset with "0&"; a stored
        // firstOffset "abc" gives "1&abc", and no stored cursor gives an empty offset.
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

        // Runs when the response handler dispatches to callbackId; a null result is reported as
        // Fail.
        val callbackId = context.eventQueue.enqueue { _, result: Triple<String, String, List<LeaderboardEntry>>?, _ ->
            if (result == null) {
                EventDispatcher2.dispatch(event, 0, ResultText.Fail.ordinal)
                return@enqueue
            }

            // Only the cursor for the direction just paged is updated.
            if (data.second) {
                offset.firstOffset = result.first
            } else {
                offset.lastOffset = result.second
            }

            EventDispatcher2.dispatch(event, 1, ResultText.Success.ordinal, result.third)
        }

        SignedRequest.sendWithPath(
            "/proxygo/sdk/leaderboard/query",
            Leaderboard.getClient(),
            HttpRequest("POST", ""),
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
                // Every failure path dispatches null to the callback, which turns it into a Fail
                // for the event.
                EventDispatcher2.dispatch(callbackId, null, true)
                return@sendWithPath
            }

            val content = getJsonObject(response!!.jsonBody, "content")
            if (content == null) {
                ErrorReporter.report(Exception("leaderboardQuery content null - ${data.first}"))

                EventDispatcher2.dispatch(callbackId, null, true)
                return@sendWithPath
            }

            val firstOffset = getString(content, "firstOffset")
            val lastOffset = getString(content, "lastOffset")

            // Both cursors must be present, or later paging would have nothing to continue from.
            if (firstOffset.isNullOrEmpty() || lastOffset.isNullOrEmpty()) {
                ErrorReporter.report(Exception("leaderboardQuery content[firstOffset/lastOffset] empty - ${data.first}"))

                EventDispatcher2.dispatch(callbackId, null, true)
                return@sendWithPath
            }

            val entries = getJsonArray(content, "data")
            if (entries == null) {
                ErrorReporter.report(Exception("leaderboardQuery content[data] null - ${data.first}"))

                EventDispatcher2.dispatch(callbackId, null, true)
                return@sendWithPath
            }

            // Array elements that are not objects, or that parseScore returns null for, are
            // dropped.
            EventDispatcher2.dispatch(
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
     * The cursors are declared in the body, so the data class's equals and hashCode depend only on
     * options.
     */
    data class QueryOffset(val options: LbQueryOptions) {
        var firstOffset: String? = null
        var lastOffset: String? = null
    }

    companion object {
        private val LOGGER = Logger(LeaderboardManager::class)
    }
}
