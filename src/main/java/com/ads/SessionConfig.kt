package com.ads

import kotlinx.atomicfu.atomic

/**
 * The device and session settings (SdkState.settings): ids of this device, app and user, and the
 * values that the SDK's services hand in.
 */
class SessionConfig(
    val deviceId: String,
    val osVersion: String,
    val model: String,
    appVersion: String?,
) {
    private val version = atomic(appVersion)
    private val abId = atomic<String?>(null)

    val appVersion: String? get() = version.value
    val appId: String get() = SdkState.session.appId
    val appKey: String get() = SdkState.session.signKey
    val sdkKey: String get() = SdkState.session.afDevKey

    @Volatile var screenSize: String? = null
    @Volatile var insets: Any? = null
    @Volatile var userId: String? = null
    @Volatile var appsFlyerUid: String? = null
    @Volatile var instanceId: String? = null
    @Volatile var advertisingId: String? = null

    fun setAppVersion(v: String) {
        version.value = v
    }

    fun setAbId(id: String) {
        abId.value = id
    }
}
