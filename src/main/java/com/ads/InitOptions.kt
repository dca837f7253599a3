/*
 * Holds SDK start-up options and builds them from JSON text with kotlinx.serialization.
 */
package com.ads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
@SerialName("com.b.Brandon_InitOptions")
data class InitOptions(
    val appv: String,
    val hideSdkPrivacy: Boolean,
    val useRegion: Boolean,
) {
    constructor(appv: String) : this(appv, false, false)

    override fun toString(): String = "Brandon_InitOptions(appv=${appv}, hideSdkPrivacy=${hideSdkPrivacy}, useRegion=${useRegion})"

    companion object {
        @JvmStatic
        fun parse(s: String): InitOptions? {
            return try {
                // None of the three fields has a default, so JSON missing any of them fails to
                // decode, and so does an unknown key under the default Json settings; that,
                // malformed text or any other throwable yields null.
                Json.decodeFromString<InitOptions?>(s)
            } catch (e: Throwable) {
                return null
            }
        }
    }
}
