package com.ads

/**
 * This singleton supplier is reused whenever this callback is logged.
 */
internal data object OnRewardedVideoStartedLog : () -> String {
    override fun invoke(): String = "PlatformMaxRewardListener onRewardedVideoStarted"
}
