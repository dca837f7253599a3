package com.ads

/**
 * One shared instance supplies the Napier message for every reward.
 */
internal data object OnUserRewardedLog : () -> String {
    override fun invoke(): String = "PlatformMaxRewardListener onUserRewarded"
}
