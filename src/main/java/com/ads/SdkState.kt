package com.ads

import kotlinx.atomicfu.atomic

typealias AppCore = SdkState
typealias AppContextHolder = SdkState

object SdkState {
    /**
     * Set on the object's first access, not at process start.
     */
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
    val hostName = atomic(getConfigString())
    val paused = atomic(false)
    val ready = atomic(false)
    val regionCode = atomic<String?>(null)
    val logHandler = atomic<((Int, String, ResultType) -> Unit)?>(null)
    val pipeline: UserSession = UserSession()
    private val chargeCountProvider = atomic<() -> Int>({ 0 })


    fun chargeCount(): Int {
        return chargeCountProvider.value()
    }

    /**
     * The new provider is called once right away. A result of 1 sets ChargeCan, and any other
     * result clears it. Later count changes are not re-checked here.
     */
    fun setChargeCountProvider(fn: () -> Int) {
        chargeCountProvider.value = fn
        if (fn() == 1) {
            EventDispatcher2.dispatch(StateKey.ChargeCan.ordinal, 1)
        } else {
            postRemoveEvent(StateKey.ChargeCan.ordinal)
        }
    }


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
        // The first two characters of orderSn are taken as the region. Shorter ids throw and fall
        // back to the default host.
        return runCatching {
            val region = orderSn.substring(0, 2)
            "https://${region}-${hostName.value}${path}"
        }.getOrElse {
            buildDefaultUrl(path)
        }
    }
}
