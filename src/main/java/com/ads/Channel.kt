/*
 * Names the supported channels and parses a channel name, accepting it only when it fits the
 * current platform and push channel.
 */
package com.ads

enum class Channel {
    fb,
    gp,
    ap,
    huawei;

    companion object ChannelParser {
        fun parse(s: String): Channel? {
            // valueOf throws on an unknown name, and runCatching turns that into null; "gp" on iOS
            // also yields null.
            return runCatching { valueOf(s) }.getOrNull()?.takeIf {
                when (it) {
                    gp -> PlatformLocale.PLATFORM == "android" && Devices.PUSH_CHANNEL == "firebase"
                    ap -> PlatformLocale.PLATFORM == "ios"
                    huawei -> PlatformLocale.PLATFORM == "android" && Devices.PUSH_CHANNEL == "huawei"
                    else -> true
                }
            }
        }
    }

}
