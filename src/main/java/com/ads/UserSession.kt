package com.ads

/**
 * The signed-in user (SdkState.pipeline), as far as Sdk.getUser and the URLs read it; a login
 * fills it.
 */
class UserSession {
    @Volatile var uid: String? = null
    @Volatile var nickName: String? = null
    @Volatile var avatarUrl: String? = null
    @Volatile var loginType: String? = null
    @Volatile var chargeSn: String? = null
    @Volatile var isNewUser: Boolean = false
    @Volatile var region: String? = null

    fun userRegion(): String? = region

    companion object {
        fun loginTypeName(type: String?): String = type ?: ""
    }
}

typealias Pipeline = UserSession
