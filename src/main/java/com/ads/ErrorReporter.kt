/*
 * Forwards errors and messages to a handler stored in ErrorReporterState, which also keeps a
 * runtime flag and an optional code-to-text mapper.
 */
package com.ads

import io.github.aakira.napier.Napier

object ErrorReporter {

    fun setFlag(flag: Boolean) {
        ErrorReporterState.runtimeLogEnabled.value = flag
    }
    fun getFlag(): Boolean {
        return ErrorReporterState.runtimeLogEnabled.value
    }
    fun setMessageFormatter(fn: (Int) -> String) {
        ErrorReporterState.codeMapper.value = fn
    }
    fun formatMessage(text: Int): String {
        // Without a mapper set, every code formats to an empty string.
        return ErrorReporterState.codeMapper.value?.invoke(text) ?: ""
    }
    fun setHandler(handler: ErrorReportHandler) {
        ErrorReporterState.handler.value = handler
    }
    fun report(t: Throwable, shouldLog: Boolean = true) {
        ErrorReporterState.handler.value?.logError(t)
        // shouldLog only controls the Napier log; a set handler gets the throwable either way.
        if (shouldLog) {
            Napier.e("", t, "pushException")
        }
    }
    fun logMessage(msg: String) {
        ErrorReporterState.handler.value?.log(msg)
    }
}
