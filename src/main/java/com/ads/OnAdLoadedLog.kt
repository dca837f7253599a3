package com.ads

/**
 * One shared instance supplies the Napier message for every load.
 */
internal data object OnAdLoadedLog : () -> String {
    override fun invoke(): String = "PlatformMaxRewardListener onAdLoaded"
}
