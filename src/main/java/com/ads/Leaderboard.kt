package com.ads

import io.github.aakira.napier.Napier
import kotlinx.serialization.json.JsonObject

internal object Leaderboard {
    /**
     * Built on the first getClient call, so SdkState's host name and session region must be set by
     * then; later changes are not picked up.
     */
    private val lazyClient = lazy {
        RegionUrlProvider("lb", SdkState.hostName, SdkState.session.region)
    }

    fun getClient(): RegionUrlProvider {
        return lazyClient.value
    }

    fun parseScore(obj: JsonObject): LeaderboardEntry? {
        val score = getLongOrDefault(obj, "score", -1L)
        // A missing score defaults to -1, so entries with no, zero or negative score give null
        // instead of an entry.
        if (score <= 0) {
            return null
        }
        return LeaderboardEntry(
            displayName = getStringOrDefault(obj, "displayName", ""),
            photoUrl = getStringOrDefault(obj, "photoUrl", ""),
            score = score.toInt(),
            country = getStringOrDefault(obj, "country", ""),
            me = getBooleanOrDefault(obj, "current", false)
        )
    }

    fun updateFbFriends(fbUid: String, accessToken: String, force: Boolean = false) {
        // The session check, the interval check and the request all run inside the posted block,
        // so the session id is read when it runs.
        Delayer.postToMain {
            Napier.d {
                "updateFbFriends, fb_uid = $fbUid"
            }
            val sessionId = SdkState.pipeline.sessionId() ?: return@postToMain
            // Worked example: an upload stored at 10:00 and a call at 10:20 give 1,200,000 ms,
            // under the limit, so only a warning is logged unless force is set.
            val ts = MmkvStore.getInstance()!!.getLong(CacheKeys.lbFriendsKey(sessionId))
            // at most one friends upload per 30 minutes
            if (force || System.currentTimeMillis() - ts >= 1800000) {
                SignedRequest.sendWithPath(
                    "/proxygo/sdk/leaderboard/friends",
                    getClient(),
                    HttpRequest("POST", ""),
                    mapOf(
                        "fb_uid" to fbUid,
                        "fb_token" to accessToken
                    ),
                    4,
                    true
                ) { e, _, _ ->
                    if (e != null) {
                        Napier.e {
                            "updateFbFriends fail"
                        }
                    } else {
                        // The time is stored only after success, so a failed upload does not start
                        // the 30-minute wait.
                        MmkvStore.getInstance()!!.putLong(
                            CacheKeys.lbFriendsKey(sessionId),
                            System.currentTimeMillis()
                        )
                    }
                }
            } else {
                Napier.w {
                    "updateFbFriends interval too short"
                }
            }
        }
    }
}
