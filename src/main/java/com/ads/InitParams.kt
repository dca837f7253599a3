package com.ads

/**
 * What Sdk.init replies with.
 */
data class InitParams(
    val platform: String,
    val sdkKey: String,
    val appv: String,
    val appKey: String,
    val deviceId: String,
    val loginTypes: String,
    val debuggable: Boolean,
    val initialized: Boolean,
    val hideSdkPrivacy: Boolean,
)
