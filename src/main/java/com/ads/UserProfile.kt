/*
 * Holds a user's display data. The primary constructor stores photo only after passing it through
 * encodeUrl, while the secondary one leaves photo null and fills the login fields.
 */
package com.ads

class UserProfile(
    val name: String?,
    photo: String?
) {
    val photo: String? = photo?.let { encodeUrl(it) };

    var avatarUrl: String? = null
        private set
    var loginType: String = ""
        private set
    var chargeSn: String? = null
        private set
    var uid: String? = null
        private set
    var isNewUser: Boolean? = null
        private set

    /**
     * The user as Sdk.getUser returns it: name is the nick name, avatarUrl is kept as given.
     */
    constructor(nickName: String, avatarUrl: String, loginType: String, chargeSn: String?, uid: String?, isNewUser: Boolean?) :
            this(nickName, null) {
        this.avatarUrl = avatarUrl
        this.loginType = loginType
        this.chargeSn = chargeSn
        this.uid = uid
        this.isNewUser = isNewUser
    }

    companion object {
        @JvmStatic
        fun parse(s: String): UserProfile? {
            val json = JsonUtils.asJsonObject(s) ?: return null
            // Only name and photo are read, so a parsed profile keeps avatarUrl, chargeSn, uid and
            // isNewUser null and loginType empty.
            return UserProfile(
                getString(json, "name"),
                getString(json, "photo")
            )
        }
    }
}
