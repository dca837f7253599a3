package com.ads

import kotlinx.atomicfu.atomic

internal object SdkState2 {

/**
 * Atomic holders let threads swap these values without locking; handler and codeMapper start null.
 */
val ready = atomic(false)

val handler = atomic<Logger3?>(null)

val codeMapper = atomic<((Int) -> String)?>(null)
}
