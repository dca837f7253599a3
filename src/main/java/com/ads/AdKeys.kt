/*
 * Fixed string keys exposed as extension properties on CacheKeys; the first two are visible only
 * inside this module.
 */
package com.ads

internal val CacheKeys.hwRegionKey: String
    inline get() = "hw_region"

internal val CacheKeys.adIdKey: String
    inline get() = "ad_id"

val CacheKeys.installReferrerKey: String
    get() = "install_ref"
