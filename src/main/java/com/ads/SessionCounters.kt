/*
 * Keeps persistent event and screen counts. The lazily created singleton seeds each atomic counter
 * from MmkvStore on first use. Each increment bumps the counter and writes the new total back, so
 * the counts carry over from one run to the next.
 */
package com.ads

import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

class SessionCounters private constructor() {
    companion object {
        private val instanceHolder: Lazy<SessionCounters> = lazy { SessionCounters() }

        fun getInstance(): SessionCounters = instanceHolder.value
    }

    private val eventCounterLazy = lazy { atomic(MmkvStore.getInstance().getInt(Labels.EVENT_COUNT)) }
    private val screenCounterLazy = lazy { atomic(MmkvStore.getInstance().getInt(Labels.SCREEN_COUNT)) }

    fun getEventCounter(): AtomicInt = eventCounterLazy.value

    fun getScreenCounter(): AtomicInt = screenCounterLazy.value

    fun getEventCount(): Int = getEventCounter().value

    /**
     * If 4 is stored, the first call makes the counter 5 and stores 5.
     */
    fun incrementEventCount() {
        MmkvStore.getInstance().putInt(Labels.EVENT_COUNT, getEventCounter().incrementAndGet())
    }

    fun getScreenCount(): Int = getScreenCounter().value

    fun incrementScreenCount() {
        MmkvStore.getInstance().putInt(Labels.SCREEN_COUNT, getScreenCounter().incrementAndGet())
    }
}
