/*
 * Holds process-wide SDK state: settings, session and tracker built lazily, atomic flags and
 * references, and helpers that build HTTPS URLs from the current host name. When a region is
 * known, a URL gets the form region-host; otherwise it uses the bare host.
 */
package com.ads

import kotlinx.atomicfu.atomic

object SdkState {
    val startTime: Long = System.currentTimeMillis()

    val settings by lazy {
        buildDeviceInfo()
    }

    val session by lazy {
        readAppConfig()
    }

    val tracker by lazy {
        EventTracker()
    }

    val initialized = atomic(false)
    val started = atomic(false)
    val hostName = atomic(getWebsiteUrl())
    val skipThirdAdRevenue = atomic(false)
    val ready = atomic(false)
    val adGuardUrl = atomic<String?>(null)
    val chargeCallback = atomic<((Int, String, ResultType) -> Unit)?>(null)
    val pipeline: UserSession = UserSession()
    /**
     * Returns 0 until setChargeStateProvider replaces it.
     */
    private val chargeStateProvider = atomic<() -> Int>({ 0 })


    fun chargeState(): Int {
        return chargeStateProvider.value()
    }

    /**
     * The new provider is called once right away. A result of 1 sets ChargeCan, and any other
     * result clears it. Later state changes are not re-checked here.
     */
    fun setChargeStateProvider(fn: () -> Int) {
        chargeStateProvider.value = fn
        if (fn() == 1) {
            EventDispatcher2.dispatch(SdkEvent.ChargeCan.ordinal, 1)
        } else {
            postRemoveEvent(SdkEvent.ChargeCan.ordinal)
        }
    }


    /**
     * The region comes from the user session; a null region falls back to the bare host.
     */
    fun buildUrl(path: String): String {
        val regionCode: String? = pipeline.userRegion()
        return if (regionCode != null) {
            "https://${regionCode}-${hostName.value}${path}"
        } else {
            buildDefaultUrl(path)
        }
    }

    fun buildDefaultUrl(path: String): String {
        return "https://${hostName.value}${path}"
    }

    fun buildRegionUrl(region: String?, path: String): String {
        return if (region.isNullOrEmpty()) {
            "https://${hostName.value}${path}"
        } else {
            "https://${region}-${hostName.value}${path}"
        }
    }

    fun buildOrderUrl(orderSn: String, path: String): String {
        return runCatching {
            val region = orderSn.substring(0, 2)
            "https://${region}-${hostName.value}${path}"
        }.getOrElse {
            buildDefaultUrl(path)
        }
    }
}
