/*
 * Tracks a single pending request through state and callback. start sets state to 1, stores the
 * handler's result listener, then defers to TaskRunner.start. onResult is listed for the RESULT
 * and FINISH ordinals; it reports code 0 to the stored listener, moves to state 2 and clears the
 * listener. canHandle logs an event and returns true only after a result has arrived. Otherwise it
 * reports code 1 with the UNAVAILABLE message, resets the state and returns false.
 */
package com.ads

import java.util.LinkedHashMap

class TransactionHandler : TaskRunner(StringCipher.decode(byteArrayOf(), byteArrayOf()), EventType.RESULT.ordinal, EventType.START.ordinal), RequestModule {

    // 1: started and waiting for a result, 2: result received
    @JvmField var state: Int = 0
    @JvmField var callback: ((Int, String, String) -> Unit)? = null

    override val stepTypes: List<ValueHolder<*>> get() = emptyList()
    override val tasks: List<ActionTask> get() =
        listOf(AppOpenAdManager.getInstance())


    override fun canHandle(info: StatementInfo, handler: ClickHandler): Boolean {
        when (state) {
            2 -> {
                val eventName = StringCipher.codec.decode(byteArrayOf(), byteArrayOf())
                Logger.logSimpleEvent(eventName, info, AppOpenAdManager.getInstance().adType,
                    AppOpenAdManager.getInstance().slotId, LinkedHashMap())
                return true
            }
            else -> {
                handler.setCallback { _, _, _ ->
                    name.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
                }
                callback?.invoke(1, ErrorMessages.messageOf(ErrorCode.UNAVAILABLE), "")
                state = 0
                callback = null
                return false
            }
        }
    }

    override fun start(id: Int, handler: ClickHandler, context: EventHandlerContext) {
        state = 1
        callback = handler.resultListener
        super.start(id, handler, context)
    }

    override val handlers2: List<ListEntry<*, *>> get() = listOf(

        BooleanEntry(EventType.RESULT.ordinal, ::onResult).dependsOn(EventType.SETUP.ordinal),
        ActionEntry(EventType.START.ordinal, ::start),
        ActionEntry(EventType.FINISH.ordinal, ::onResult)
    )

    fun onResult(id: Int, data: Any?, context: EventHandlerContext) {
        // This guard delivers the result at most once per start, so a later RESULT or FINISH event
        // does nothing.
        if (state != 1) return
        callback!!.invoke(0, ErrorMessages.messageOf(ErrorCode.NONE), "")
        state = 2
        callback = null
    }
}
