/*
 * Central table of storage key strings: the constants give fixed keys or prefixes, and the helpers
 * append an id or token to build per-user or per-item keys.
 */
package com.ads

object CacheKeys {
    const val tranNonePrefix = "tran_none_"
    const val productLocalePrefix = "product_locale_"
    const val productTypes = "product_types"
    const val heartbeatKey = "m_heartbeat1"
    const val rewardedKey = "m_rewarded"
    const val existedPrefix = "existed_"
    const val lbPrefix = "lb_"
    const val lbNameSuffix = "#n"
    const val lbPlayerSuffix = "#p"
    const val lbCounterSuffix = "#c"
    const val lbFriendsPrefix = "lb_friends_"
    const val afConversion = "af_conversion"
    const val deviceUid = "device_uid"
    const val fopenTime = "fopen_time"
    const val socialBound = "social_bound"
    const val socialInviteRewarded = "social_invite_rewarded"
    const val dataUrlPrefix = "data_url_"
    const val deviceId = "device_id"

    fun productLocaleKey(id: String): String = "$productLocalePrefix$id"

    fun existedKey(uid: String): String = "$existedPrefix$uid"

    /**
     * Keyed by the transaction's tokenValue, so two transactions with equal tokens share one key.
     */
    fun tranKey(tran: Transaction): String = "$tranNonePrefix${tran.tokenValue}"

    /**
     * Name, player and counter keys share the lb_ prefix and differ only by suffix, e.g. uid 42
     * gives lb_42#n, lb_42#p and lb_42#c.
     */
    fun lbNameKey(uid: String): String = "$lbPrefix$uid$lbNameSuffix"

    fun lbPlayerKey(uid: String): String = "$lbPrefix$uid$lbPlayerSuffix"

    fun lbCounterKey(uid: String): String = "$lbPrefix$uid$lbCounterSuffix"

    fun lbFriendsKey(uid: String): String = "$lbFriendsPrefix$uid"

    fun dataUrlKey(uid: String): String = "$dataUrlPrefix$uid"
}
