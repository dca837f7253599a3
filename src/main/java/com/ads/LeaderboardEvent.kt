package com.ads

/**
 * The payloads of the leaderboard calls (LeaderboardManager).
 */
object LeaderboardEvent {
    /** The player's profile for LeaderboardUserInfo: name, photo and country. */
    data class UserInfoData(val name: String?, val photo: String?, val country: String?)
}
