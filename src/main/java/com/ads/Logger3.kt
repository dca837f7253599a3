package com.ads

/**
 * Separate paths for errors and plain messages.
 */
interface Logger3 {
    fun logError(throwable: Throwable)
    fun log(message: String)
}
