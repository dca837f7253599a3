/*
 * The line is split once, at construction. Each getter indexes into the parts, so a null line or
 * too few parts give null; for example, "a^b" gives null for third and fourth. Parts past the
 * fourth are ignored.
 */
package com.ads

/**
 * The "^"-separated parts of a purchase's obfuscated profile id (BillingManager.launchPurchaseFlow writes
 * "userId^price^amount^uid"); a missing part is null.
 */
class LineParts(line: String?) {
    private val parts = line?.split('^').orEmpty()
    val first get() = parts.getOrNull(0)
    val second get() = parts.getOrNull(1)
    val third get() = parts.getOrNull(2)
    val fourth get() = parts.getOrNull(3)
}
