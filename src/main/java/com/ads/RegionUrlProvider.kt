/*
 * Builds https URLs from a path and a domain, with an optional region prefix, and keeps the chosen
 * region in MmkvStore under a key made from name. The region is read from the store once, on first
 * use; setRegion then updates both the in-memory value and the store.
 */
package com.ads

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

open class RegionUrlProvider(
    private val name: String,
    private val domain: AtomicRef<String>,
    private val regionDefault: String?
) : Redirect {
    // The stored redirect region, or the default region when none is stored.
    private val lazyRegion: Lazy<AtomicRef<String?>> = lazy {
        val stored = MmkvStore.getInstance()!!.getString(
            StringAppender.newBuilder("region_redirect_").append(name).toString()
        )
        // An empty stored value counts as missing, so regionDefault is used.
        atomic(if (stored.isNullOrEmpty()) regionDefault else stored)
    }

    fun getRegionRef(): AtomicRef<String?> = lazyRegion.value

    override fun resolvePath(path: String): String {
        val region = getRegionRef().value
        return if (region.isNullOrEmpty()) {
            StringAppender.newBuilder("https://").append(domain.value).append(path).toString()
        } else {
            StringAppender.newBuilder("https://")
                .append(region).append('-').append(domain.value)
                .append(path).toString()
        }
    }

    /**
     * Memory is updated before the store, and an empty region falls back to the default on the
     * next process start.
     */
    override fun setRegion(region: String) {
        getRegionRef().value = region
        MmkvStore.getInstance()!!.putString(
            StringAppender.newBuilder("region_redirect_").append(name).toString(),
            region
        )
    }
}
