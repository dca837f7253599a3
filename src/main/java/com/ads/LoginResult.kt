/*
 * Only country and region are mutable; both start null. LoginResult2 is just another name for this
 * same type.
 */
package com.ads

/**
 * What a login replies with; country and region are set once the app has started.
 */
data class LoginResult(
    val uid: String,
    val token: String,
    val nickname: String,
    val headUrl: String,
    val statusFlag: Int,
) {
    var country: String? = null
    var region: String? = null
}

typealias LoginResult2 = LoginResult
