package com.ads

/**
 * This is a singleton message supplier for Napier, so no new lambda is allocated per call.
 */
internal data object OnAdClickedLog : () -> String {
    override fun invoke(): String = "PlatformMaxRewardListener onAdClicked"
}
