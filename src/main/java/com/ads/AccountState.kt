/*
 * Serializable account record with a token and two flags; parse returns null instead of throwing
 * on malformed JSON, and toString joins _configN fragments with the field values.
 */
package com.ads

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class AccountState(
    val token: String,
    val active: Boolean,
    val verified: Boolean
) {
    /**
     * Token-only constructor starts the account inactive and unverified.
     */
    constructor(token: String) : this(token, false, false)

    companion object {
        @JvmStatic
        fun parse(raw: String): AccountState? {
            return runCatching { Json.decodeFromString<AccountState?>(raw) }.getOrNull()
        }
    }

    override fun toString(): String {
        return _configN(byteArrayOf(), byteArrayOf()) + token +
            _configN(byteArrayOf(), byteArrayOf(10)) + active +
            _configN(byteArrayOf(), byteArrayOf()) + verified + ")"
    }
}
