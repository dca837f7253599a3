/*
 * Immutable callback record holding an event id, a return code, a numeric text code and an
 * optional payload, with Java-style getters.
 */
package com.ads

data class CallbackMessage(
    val event: Int,
    val ret: Int,
    val text: Int,
    val data: Any? = null,
) {
    fun getPayload() = this.data
    fun getEventType() = this.event
    fun getReturnCode() = this.ret
    fun getTextValue() = this.text

    override fun toString(): String {
        return "CallbackMessage=event-{$event},ret-$ret,msg-${ErrorReporter.formatMessage(text)}"
    }
}
