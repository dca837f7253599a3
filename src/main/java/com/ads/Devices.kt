/*
 * Fixes the push channel name as a compile-time constant that callers read directly.
 */
package com.ads

/**
 * This build's device services: its push messages come through Firebase Cloud Messaging.
 */
object Devices {
    const val PUSH_CHANNEL = "firebase"
}
