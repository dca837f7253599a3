/*
 * Gets a token through AdScheduler, sends it to the server via EventReporter, and checks the reply
 * before posting a result for the given destination to CallDispatcher. A valid reply holds a code
 * that parseCodes splits into exactly three non-empty parts. The first part must equal the stored
 * prefs key, and the third must match a value in the response metadata. The second must parse as
 * an integer. On success the destination receives the current time paired with that integer; on an
 * error, a rejected reply or a failed token load it receives null.
 */
package com.ads

class Reporter {
    fun enqueue(dest: Int) {
        // The first lambda receives the token string; the second runs when loading fails and posts
        // null so the destination still gets an answer.
        AdScheduler.load({ intent ->
            this.requestToken(intent, dest)
        }, {
            CallDispatcher.postWithFlag(dest, null as Pair<Long, Int>?)
        }, 1)
    }

    private fun requestToken(intent: String, dest: Int) {
        // The same event id goes into the request and into the tag of any error logged on failure.
        val evtId = StringDecoder.a(byteArrayOf(), byteArrayOf())
        EventReporter.sendEvent(
            ApiRequest(
                StringDecoder.a(byteArrayOf(), byteArrayOf(10)),
                SdkState.formatWithOptionalId(intent, evtId)
            ),
            emptyMap(),
            6
        ) { err: ApiError?, res: TextResponse?, m: Map<String, Any> ->
            if (err != null) {
                // A transport or API error ends the attempt with a null result.
                CallDispatcher.postWithFlag(dest, null as Pair<Long, Int>?)
                return@sendEvent
            }
            runCatching {
                val jo = JsonHelpers.getJsonObject(
                    res!!.json,
                    StringDecoder.a(byteArrayOf(), byteArrayOf(10))
                )
                    ?: throw Exception(StringDecoder.a(byteArrayOf(), byteArrayOf()))
                val code =
                    JsonHelpers.getString(jo, StringDecoder.a(byteArrayOf(), byteArrayOf())) ?: throw Exception(
                        StringDecoder.a(byteArrayOf(), byteArrayOf())
                    )
                // An empty code is rejected in the same way as a missing one.
                if (code.length == 0) {
                    throw Exception(StringDecoder.a(byteArrayOf(), byteArrayOf()))
                }
                val parts = EventReporter.parseCodes(code)
                // A code that splits into two or four parts falls through to the final else and is
                // rejected.
                if (parts.size == 3) {
                    if (parts[0].length == 0 || parts[1].length == 0 || parts[2].length == 0) {
                        throw Exception(
                            StringDecoder.a(byteArrayOf(), byteArrayOf()) + code
                        )
                    }
                    // The first part must equal the key held in SdkState prefs, and the third must
                    // equal the value stored under a fixed key of the response metadata map.
                    if (SdkState.getPrefs().getKey() == parts[0]) {
                        if (m[StringDecoder.a(byteArrayOf(), byteArrayOf())] == parts[2]) {
                            // For example, a middle part of "30" gives 30, while "3x" makes
                            // toIntOrNull return null and the reply is rejected.
                            val n = parts[1].toIntOrNull()
                                ?: throw Exception(
                                    StringDecoder.a(byteArrayOf(), byteArrayOf()) + code
                                )
                            // This is the only path that posts a non-null result.
                            CallDispatcher.postWithFlag(
                                dest,
                                System.currentTimeMillis() to n
                            )
                            // Returning here skips onFailure, so the destination gets a single
                            // post for this reply.
                            return@sendEvent
                        } else {
                            throw Exception(
                                StringDecoder.a(byteArrayOf(), byteArrayOf()) + code
                            )
                        }
                    } else {
                        throw Exception(
                            StringDecoder.a(byteArrayOf(), byteArrayOf()) + code
                        )
                    }
                } else {
                    throw Exception(
                        StringDecoder.a(byteArrayOf(), byteArrayOf()) + code
                    )
                }
            }.onFailure { e ->
                AdLogger.logError(
                    JsonParser.toSyncError(e, evtId + StringDecoder.a(byteArrayOf(), byteArrayOf(10)))
                )
                // Every rejection thrown above ends here, as does a null response from res!!; the
                // error is logged as a sync error tagged with the event id, and null is posted.
                CallDispatcher.postWithFlag(dest, null as Pair<Long, Int>?)
            }
        }
    }
}
