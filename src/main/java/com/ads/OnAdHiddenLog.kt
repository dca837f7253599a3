package com.ads

/**
 * The singleton supplier gives Napier the same function object on every call.
 */
internal data object OnAdHiddenLog : () -> String {
    override fun invoke(): String = "PlatformMaxRewardListener onAdHidden"
}
