package com.ads

/**
 * This singleton supplier is reused for every revenue callback logged.
 */
internal data object OnAdRevenuePaidLog : () -> String {
    override fun invoke(): String = "PlatformMaxRewardListener onAdRevenuePaid"
}
