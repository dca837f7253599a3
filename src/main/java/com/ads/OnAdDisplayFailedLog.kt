package com.ads

/**
 * The singleton supplier avoids allocating a new lambda per logged callback.
 */
internal data object OnAdDisplayFailedLog : () -> String {
    override fun invoke(): String = "PlatformMaxRewardListener onAdDisplayFailed"
}
