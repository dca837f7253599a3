/*
 * Keeps the current account session in atomic fields. setSession or applyAccount fill it, the
 * getters and toAccountInfo read it back, and clear resets every field to its start value.
 * applyAccount unpacks a display name with parseAccountInfo and spreads the parts over several
 * fields, which toAccountInfo gathers back. The companion holds the string helpers for that
 * packing, for token signing and for path and avatar prefixes.
 */
package com.ads

import io.github.aakira.napier.Napier
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class PageStore {
    private val userId: AtomicRef<String?> = atomic(null)
    private val authToken: AtomicRef<String?> = atomic(null)
    private val email: AtomicRef<String?> = atomic(null)
    private val displayName: AtomicRef<String?> = atomic(null)
    private val accountId: AtomicRef<String?> = atomic(null)
    private val photoUrl: AtomicRef<String?> = atomic(null)
    private val nickname: AtomicRef<String?> = atomic(null)
    private val expiry: AtomicRef<Pair<Long, Boolean>> = atomic(0L to true)
    private val loggedIn: AtomicBoolean = atomic(false)

    /**
     * Stores s as the user id and derives the auth token from that same s through signQuery.
     */
    fun setSession(s: String, pair: Pair<Long, Boolean>) {
        userId.value = s
        authToken.value = signQuery(s)
        expiry.value = pair
    }

    fun setPhotoUrl(s: String?) {
        photoUrl.value = s
    }

    fun setEmail(s: String?) {
        email.value = s
    }

    fun getName(): String? = displayName.value

    fun setAccountId(s: String?) {
        accountId.value = s
    }

    fun isLoggedIn(): Boolean = loggedIn.value

    /**
     * Returns the user id, not displayName; getName returns displayName.
     */
    fun getDisplayName(): String? = userId.value

    fun setAuthToken(s: String?) {
        authToken.value = s
    }

    fun getAccountId(): String? = accountId.value

    fun getPhotoUrlValue(): String? = photoUrl.value

    fun getExpiry(): Pair<Long, Boolean> = expiry.value

    fun getNickname(): String? = nickname.value

    fun getEmailValue(): String? = email.value

    fun getAuthToken(): String? = authToken.value

    fun isSignedIn(): Boolean = userId.value != null

    /**
     * Reverses applyAccount's spreading. accountId becomes name (empty if null), nickname becomes
     * id, displayName becomes email, email becomes token and loggedIn becomes premium.
     */
    fun toAccountInfo(): AccountInfo {
        return AccountInfo(
            accountId.value.orEmpty(),
            nickname.value,
            displayName.value,
            email.value,
            loggedIn.value,
        )
    }

    fun clear() {
        userId.value = null
        authToken.value = null
        email.value = null
        displayName.value = null
        accountId.value = null
        photoUrl.value = null
        nickname.value = null
        expiry.value = 0L to true
        loggedIn.value = false
    }

    fun setLoggedIn(value: Boolean) {
        loggedIn.value = value
    }

    /**
     * Fills email and display name only when no email is stored yet, and returns whether it did,
     * so an existing email is not overwritten here.
     */
    fun beginSignIn(newEmail: String, newDisplayName: String): Boolean {
        val isEmpty = email.value.isNullOrEmpty()
        if (isEmpty) {
            Napier.d { "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}$newEmail,$newDisplayName" }
            email.value = newEmail
            displayName.value = newDisplayName
        }
        return isEmpty
    }

    /**
     * Returns true when the nickname fell back, or when no packed token came while an email was
     * already stored. For example, no token, stored email "a" and id "n" give nickname "n" and
     * true.
     */
    fun applyAccount(key: String, withAuthToken: Boolean, account: SignInAccount, fallbackNickname: String): Boolean {
        val isEmpty: Boolean
        val emailStored: Boolean
        userId.value = key
        if (withAuthToken) {
            // When withAuthToken is false, the previous token stays even though the user id
            // changes.
            authToken.value = signQuery(key)
        }
        val info = parseAccountInfo(account.getDisplayName())
        accountId.value = info.name
        photoUrl.value = account.getPhotoUrl()
        expiry.value = account.getSignInInfo()
        loggedIn.value = info.premium
        // Without a packed token, the stored email and display name are kept. With one, the token
        // becomes the email and the packed email field becomes the display name.
        if (info.token.isNullOrEmpty()) {
            emailStored = !getEmailValue().isNullOrEmpty()
        } else {
            Napier.d { "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${account.getDisplayName()}" }
            email.value = info.token
            displayName.value = info.email
            emailStored = false
        }
        if (info.id.isNullOrEmpty()) {
            nickname.value = fallbackNickname
            isEmpty = true
        } else {
            nickname.value = info.id
            isEmpty = emailStored
        }
        return isEmpty
    }

    data class AccountInfo(
        val name: String,
        val id: String?,
        val email: String?,
        val token: String?,
        val premium: Boolean
    ) {
        override fun toString(): String {
            return "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${this.name}${
                StringDecoder.codec.decode(
                    byteArrayOf(),
                    byteArrayOf(10)
                )
            }${this.id}${StringDecoder.codec.decode(byteArrayOf(), byteArrayOf())}${this.email}${
                StringDecoder.codec.decode(
                    byteArrayOf(),
                    byteArrayOf()
                )
            }${this.token}${StringDecoder.codec.decode(byteArrayOf(), byteArrayOf())}${this.premium})"
        }

        /**
         * Lays the fields out in the order parseAccountInfo reads them: id, email, token, then a
         * premium marker or empty string. These are joined by a decoded separator, followed by a
         * comma and the name.
         */
        fun displayName(): String {
            return "${StringDecoder.decode(byteArrayOf(), byteArrayOf())}${
                listOf(
                    this.id.orEmpty(),
                    this.email.orEmpty(),
                    this.token.orEmpty(),
                    if (this.premium) StringDecoder.decode(byteArrayOf(), byteArrayOf()) else ""
                ).joinToString(StringDecoder.codec.decode(byteArrayOf(6), byteArrayOf(10)))
            },${this.name}"
        }
    }

    companion object {
        fun withPrefix(s: String): String {
            return if (s.contains(StringDecoder.codec.decode(byteArrayOf(), byteArrayOf(10)))) s else "${StringDecoder.codec.decode(
                byteArrayOf(),
                byteArrayOf()
            )}${UrlCodec.urlEncode(s)}"
        }

        /**
         * Drops a leading "f:", so "f:abc" gives "abc". Strings shorter than two characters come
         * back unchanged.
         */
        fun stripFilePrefix(s: String): String =
            if (s.length < 2 || s[0] != 'f' || s[1] != ':') s else s.substring(2)

        fun signQuery(s: String): String {
            // The settings name is appended after '&' before encrypting, so the token depends on
            // both s and the current settings name.
            return "${StringDecoder.codec.decode(byteArrayOf(2, 68), byteArrayOf(10))}${Crypto.encrypt("$s&${AppGraph.getSettings().name}")}"
        }

        // Splits the encoded display name into the account fields; anything else is taken as the plain name.
        fun parseAccountInfo(s: String): AccountInfo {
            var id: String? = null
            var email: String? = null
            var token: String? = null
            var premium = false
            // Unprefixed input is taken as the whole name. "Bob" gives name "Bob", with id, email
            // and token null and premium false.
            var rest = s
            if (s.startsWith(StringDecoder.codec.decode(byteArrayOf(), byteArrayOf(10)))) {
                // Skips the first 10 characters and splits only at the first comma, so the name
                // may itself contain commas. With no comma, the name is empty.
                val parts: List<String> = s.substring(10)
                    .split(',', limit = 2)
                val sub: List<String> = parts[0]
                    .split(*charArrayOf())
                // An empty first field gives a null id. Missing later fields give a null email and
                // token and a false premium flag.
                id = if (sub[0].isNotEmpty()) sub[0] else null
                email = if (sub.size > 1) sub[1] else null
                token = if (sub.size > 2) sub[2] else null
                premium = sub.size > 3 && sub[3] == StringDecoder.codec.decode(byteArrayOf(), byteArrayOf())
                rest = if (parts.size > 1) parts[1] else ""
            }
            return AccountInfo(rest, id, email, token, premium)
        }

        /**
         * Null gives an empty string. A prefixed value loses its first 14 characters and is
         * URL-decoded, and a null decode result also gives an empty string.
         */
        fun decodeAvatarUrl(s: String?): String {
            if (s == null) return ""
            if (s.startsWith(StringDecoder.decode(byteArrayOf(), byteArrayOf()))) {
                return UrlCodec.urlDecode(s.substring(14)) ?: ""
            }
            return s
        }

        fun addDirectoryPrefix(s: String): String {
            // Strings already starting with "d:" or "u:" are kept. Anything else, including
            // strings under two characters, gets the decoded prefix in front.
            return if (s.length < 2 || (s[0] != 'd' && s[0] != 'u') || s[1] != ':') "${
                StringDecoder.codec.decode(
                    byteArrayOf(112, 68),
                    byteArrayOf(10)
                )
            }$s" else s
        }
    }
}
