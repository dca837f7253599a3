/*
 * Holds query options and parses them from JSON text, logging a warning and returning null when
 * the type or size is invalid.
 */
package com.ads

import io.github.aakira.napier.Napier

data class LbQueryOptions(
    val size: Int,
    val type: Type= Type.global,
    val numOfBeforeUser: Int = -1,
) {
    override fun toString(): String = "Brandon_LbQueryInitOptions(size=${size}, type=${type}, numOfBeforeUser=${numOfBeforeUser})"

    enum class Type {
        global
    }

    companion object {
        fun parse(s: String): LbQueryOptions? {
            val json = JsonUtils.asJsonObject(s) ?: return null
            val type = try {
                // The type string must exactly equal an enum constant name, currently only
                // "global"; anything else makes valueOf throw.
                Type.valueOf(getStringOrDefault(json, "type", ""))
            } catch (e: Throwable) {
                Napier.w(e) { "LbQueryInitOptions::parse type fail - ${s}" }
                return null
            }
            val size = getLongOrDefault(json, "size", 0L)
            // Zero or negative sizes are rejected, so any returned options have a size of at least
            // 1.
            if (size <= 0L) {
                Napier.w { "LbQueryInitOptions::parse size fail - ${s}" }
                return null
            }
            val numOfBeforeUser = getLongOrDefault(json, "numOfBeforeUser", -1L).toInt()
            return LbQueryOptions(size.toInt(), type, numOfBeforeUser)
        }
    }
}
