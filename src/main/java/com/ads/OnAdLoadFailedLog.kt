package com.ads

/**
 * This singleton Napier message supplier is reused for every load failure.
 */
internal data object OnAdLoadFailedLog : () -> String {
    override fun invoke(): String = "PlatformMaxRewardListener onAdLoadFailed"
}
