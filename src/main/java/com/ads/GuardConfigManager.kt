/*
 * sdkInitialized stays false until initMBridge runs. It becomes true when either the first reward
 * id or the first interstitial id is non-empty, and only this object can set it.
 */
package com.ads

/**
 * Mintegral's place among the guarded ad networks: its ads load only once it is set up, which
 * needs its reward or interstitial ids (AdConfig).
 */
object GuardConfigManager {
    @Volatile
    var sdkInitialized = false
        private set

    fun initMBridge() {
        sdkInitialized = AdConfig.rewardIds.first.isNotEmpty() || AdConfig.interstitialIds.first.isNotEmpty()
    }
}
