package com.ads

import kotlinx.atomicfu.atomic
import java.net.URLEncoder

/**
 * The signed-in user of the SDK (SdkState.pipeline): the uid that the SDK server knows, its token,
 * profile, region and login type. Device login sets the device uid first; a sign-in sets the user.
 */
class UserSession {
    /** The profile kept in the Firebase user's display name: the SDK nickname. */
    data class DisplayName(val name: String)

    val tokenRef = atomic<String?>(null)
    val statusFlag = atomic(0)
    val readyFlow = atomic(false)
    private val user = atomic<String?>(null)
    private val device = atomic<String?>(null)
    private val regTimeRef = atomic(0L to true)
    private val region = atomic<String?>(null)
    private val countryRef = atomic<String?>(null)
    private val typeRef = atomic<String?>(null)
    private val loggedIn = atomic(false)

    @Volatile var userName: String? = null
    @Volatile var photoUrl: String? = null
    @Volatile var displayName: String? = null
    @Volatile var hint: String? = null
    @Volatile var isNewUser: Boolean? = null
    @Volatile var chargeSn: String? = null

    val userId: String? get() = user.value ?: device.value
    val uid: String? get() = userId
    val token: String? get() = tokenRef.value
    val nickName: String? get() = userName
    val avatarUrl: String? get() = photoUrl
    val loginType: String? get() = typeRef.value
    val country: String? get() = countryRef.value
    val currentState: DisplayName get() = DisplayName(userName ?: "")
    val userSnapshot: DisplayName get() = currentState

    fun uid() = userId
    fun token() = token
    fun nickname() = userName
    fun headUrl() = photoUrl
    fun regTime() = regTimeRef.value
    fun country() = country
    fun region() = region.value
    fun userRegion() = region.value
    fun isLoggedIn() = loggedIn.value
    fun sessionId() = userId
    fun currentStorage() = currentState

    /** Restores the saved user at start: the device uid that a device login stored ("time^uid"). */
    fun start() {
        val saved = MmkvStore.getInstance()!!.getString(CacheKeys.deviceUid)?.split('^', limit = 2)
        if (saved != null && saved.size == 2 && saved[1].isNotEmpty()) {
            setDeviceUid(saved[1], (saved[0].toLongOrNull() ?: System.currentTimeMillis()) to true)
        }
    }

    /** Device login: the device's uid and its creation time; a logout keeps them. */
    fun setDeviceUid(uid: String, regTime: Pair<Long, Boolean>) {
        device.value = uid
        regTimeRef.value = regTime
        typeRef.value = "device"
    }

    /** The SDK server's answer to the device auth: its message and the user's token, which logs the device user in. */
    fun updateTokens(err: String?, token: String?) {
        if (!token.isNullOrEmpty()) {
            tokenRef.value = token
            loggedIn.value = true
        }
    }

    /**
     * Makes [user] the logged-in user under [uid]. True when the profile kept in the Firebase
     * display name must be written (it holds no SDK nickname yet).
     */
    fun tryLogin(uid: String, newToken: Boolean, user: LoginResult3, type: String): Boolean {
        this.user.value = uid
        if (newToken) tokenRef.value = null
        typeRef.value = type
        regTimeRef.value = user.regTime
        isNewUser = user.isNewUser
        displayName = user.displayName.ifEmpty { null }
        userName = userName ?: displayName
        photoUrl = user.photoUrl.ifEmpty { null }
        loggedIn.value = true
        readyFlow.value = true
        return displayName == null
    }

    /** A region that the server names for this user; true when it changed. */
    fun checkRegion(apiRegion: String, country: String): Boolean {
        countryRef.value = country
        return region.getAndSet(apiRegion) != apiRegion
    }

    fun clear() {
        user.value = null
        tokenRef.value = null
        region.value = null
        countryRef.value = null
        typeRef.value = null
        userName = null
        photoUrl = null
        displayName = null
        hint = null
        isNewUser = null
        chargeSn = null
        statusFlag.value = 0
        loggedIn.value = false
        readyFlow.value = false
    }

    companion object {
        /** The SDK uid of a sign-in uid: a device uid ("d:...") stays, another gets the "f:" prefix. */
        fun encode(uid: String): String =
            if (uid.contains(':')) uid else "f:" + URLEncoder.encode(uid, "UTF-8")

        fun fullHeadUrl(headUrl: String?): String = headUrl ?: ""

        fun loginTypeName(loginType: String?): String = loginType ?: ""
    }
}
