/*
 * Pairs a call event code with an atomic flag that records whether the call has started.
 */
package com.ads

import kotlinx.atomicfu.atomic

class CallState(val callEvent: Int) {
    val started = atomic(false)
}
