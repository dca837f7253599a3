/*
 * Builds https URLs from a shared domain and a region that setRegion can change at any time; both
 * values are read fresh on every call.
 */
package com.ads

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

open class InMemoryRegionUrlProvider(
    private val domain: AtomicRef<String>,
    regionDefault: String?
) : Redirect {

    private val region = atomic(regionDefault)

    override fun setRegion(region: String) {
        this.region.value = region
    }

    override fun resolvePath(path: String): String {
        val r = region.value
        return if (r.isNullOrEmpty()) {
            "https://${domain.value}$path"
        } else {
            "https://$r-${domain.value}$path"
        }
    }
}
