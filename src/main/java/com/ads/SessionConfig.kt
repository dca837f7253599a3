package com.ads

import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonElement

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

    val did: String get() = deviceId
    val appVersion: String? get() = version.value
    val appId: String get() = SdkState.session.appId
    val appKey: String get() = SdkState.session.signKey
    val sdkKey: String get() = SdkState.session.afDevKey
    val userId: String? get() = SdkState.pipeline.userId

    @Volatile var screenSize: String? = null
    @Volatile var insets: Any? = null
    @Volatile var appsFlyerUid: String? = null
    @Volatile var instanceId: String? = null
    @Volatile var advertisingId: String? = null

    fun setAppVersion(v: String) {
        version.value = v
    }

    fun setAbId(id: String) {
        abId.value = id
    }

    /**
     * The device as the SDK server's requests carry it ("os").
     */
    fun toJsonElement(): JsonElement = toJsonElement(
        mapOf(
            "did" to deviceId,
            "os_version" to osVersion,
            "model" to model,
            "appv" to appVersion,
            "screen" to screenSize,
            "insets" to insets,
            "ab_id" to abId.value,
        )
    )
}
