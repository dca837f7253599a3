/*
 * Keeps two persistent counters, for heartbeats and rewarded events, as atomics. Each is seeded
 * from MmkvStore on first use and written back after every increment, and one lazily created
 * instance is shared.
 */
package com.ads

import kotlinx.atomicfu.atomic

class CounterHub private constructor() {

    companion object {
        val INSTANCE: CounterHub by lazy { CounterHub() }
    }

    /**
     * Seeding waits until first access, so MmkvStore must be ready by then or the !! throws.
     */
    private val heartbeat1 = lazy {
        atomic(MmkvStore.getInstance()!!.getInt(CacheKeys.heartbeatKey))
    }

    fun getHeartbeatCount() = heartbeat1.value.value

    private val rewarded = lazy {
        atomic(MmkvStore.getInstance()!!.getInt(CacheKeys.rewardedKey))
    }

    fun getRewardedCount() = rewarded.value.value

    /**
     * Increments in memory and then stores the result, so a stored 4 becomes 5 in both places.
     */
    fun reportHeartbeat() {
        MmkvStore.getInstance()!!.putInt(
            CacheKeys.heartbeatKey,
            heartbeat1.value.incrementAndGet(),
        )
    }

    fun reportRewarded() {
        MmkvStore.getInstance()!!.putInt(
            CacheKeys.rewardedKey,
            rewarded.value.incrementAndGet(),
        )
    }
}
