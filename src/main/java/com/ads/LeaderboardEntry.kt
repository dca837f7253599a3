package com.ads

/**
 * One row of a leaderboard; me marks the current user.
 */
data class LeaderboardEntry(
    val displayName: String,
    val photoUrl: String,
    val score: Int,
    val country: String,
    val me: Boolean,
)
