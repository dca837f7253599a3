/*
 * Lets a reporter be plugged in; ErrorReporterState holds the one that is active.
 */
package com.ads

/**
 * Separate paths for errors and plain messages.
 */
interface ErrorReportHandler {
    fun logError(throwable: Throwable)
    fun log(message: String)
}
