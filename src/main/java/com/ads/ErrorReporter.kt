package com.ads

import io.github.aakira.napier.Napier

object ErrorReporter {

    fun setFlag(flag: Boolean) {
        SdkState2.ready.value = flag
    }
    fun getFlag(): Boolean {
        return SdkState2.ready.value
    }
    fun setMessageFormatter(fn: (Int) -> String) {
        SdkState2.codeMapper.value = fn
    }
    fun formatMessage(text: Int): String {
        // Returns an empty string until a formatter has been set.
        return SdkState2.codeMapper.value?.invoke(text) ?: ""
    }
    fun setHandler(handler: Logger3) {
        SdkState2.handler.value = handler
    }
    /**
     * The handler always gets the error; shouldLog only decides whether it also goes to the Napier
     * log.
     */
    fun report(t: Throwable, shouldLog: Boolean = true) {
        SdkState2.handler.value?.logError(t)
        if (shouldLog) {
            Napier.e("", t, "pushException")
        }
    }
    fun logMessage(msg: String) {
        SdkState2.handler.value?.log(msg)
    }
}
