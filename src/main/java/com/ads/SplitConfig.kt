/*
 * Splits a '^'-separated string into up to four positional fields. A null input or a missing
 * position gives null, and any parts past the fourth are ignored.
 */
package com.ads

class SplitConfig(str: String?) {

    val first: String?
    val second: String?
    val third: String?
    val fourth: String?

    init {
        val items = str?.split('^') ?: emptyList()
        first = if (items.size > 0) items[0] else null
        second = if (items.size > 1) items[1] else null
        third = if (items.size > 2) items[2] else null
        fourth = if (items.size > 3) items[3] else null
    }
}
