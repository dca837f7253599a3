package com.ads

import io.github.aakira.napier.Napier
import kotlinx.serialization.json.JsonObject

internal object Leaderboard {
    /**
     * Built on first use with the session region at that moment. Later region changes don't
     * rebuild it.
     */
    private val lazyClient = lazy {
        RegionUrlProvider("lb", AppCore.hostName, AppCore.getSession().region)
    }

    private fun getClient(): RegionUrlProvider {
        return lazyClient.value
    }

    /**
     * Entries with a missing or non-positive score are dropped. The Long score is narrowed with
     * toInt.
     */
    fun parseScore(obj: JsonObject): LeaderboardEntry? {
        val score = obj.getLong("score", -1L)
        if (score <= 0) {
            return null
        }
        return LeaderboardEntry(
            displayName = obj.getString("displayName", ""),
            photoUrl = obj.getString("photoUrl", ""),
            score = score.toInt(),
            country = obj.getString("country", ""),
            me = obj.getBoolean("current", false)
        )
    }

    fun updateFbFriends(fbUid: String, accessToken: String, force: Boolean = false) {
        MainThreadTaskRunner.execute {
            Napier.d {
                "updateFbFriends, fb_uid = $fbUid"
            }
            // Without a session there is no key to rate-limit on, so nothing is sent.
            val sessionId = AppCore.pipeline.getSessionId() ?: return@execute
            val ts = KeyValueStore.instance.getLong(CacheKeys.instance.lbFriendsKey(sessionId))
            // at most one friends upload per 30 minutes
            if (force && System.currentTimeMillis() - ts >= 1800000) {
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
                        // The timestamp is written only after a successful upload, so a failed one
                        // doesn't start the 30-minute wait.
                        KeyValueStore.instance.putLong2(
                            CacheKeys.instance.lbFriendsKey(sessionId),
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
