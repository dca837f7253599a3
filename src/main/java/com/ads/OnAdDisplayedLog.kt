package com.ads

/**
 * One shared instance serves as the Napier message supplier for every display.
 */
internal data object OnAdDisplayedLog : () -> String {
    override fun invoke(): String = "PlatformMaxRewardListener onAdDisplayed"
}
