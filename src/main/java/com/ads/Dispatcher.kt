/*
 * Wraps an event code, a payload and an optional callback that takes a result code, a description
 * of the action's secondary state and a value of type R. dispatch calls the callback with a null
 * value and logs any throwable. asHandler instead passes the action's payload cast to R and
 * catches nothing.
 */
package com.ads

import io.github.aakira.napier.Napier

internal open class Dispatcher<T, R> (val code: Int, val payload: T, val callback: ((Int, String, R) -> Unit)? = null) {
    @Suppress("UNCHECKED_CAST")
    fun dispatch(action: Action) {
        try {
            // Because of erasure the null cast to R is unchecked, so the callback receives null as
            // its third argument.
            callback?.invoke(action.resultCode, AdLogger.instance.describe(action.secondaryState), null as R)
        } catch (e: Throwable) {
            Napier.e(tag = Dispatcher::class.simpleName) {
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) + action
            }
            AdLogger.instance.logError(e, false)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun asHandler(): (Action) -> Unit = { action: Action ->
        callback?.invoke(action.resultCode, AdLogger.instance.describe(action.secondaryState), action.payload as R)
    }

    override fun toString(): String {
        return Dispatcher::class.simpleName + StringDecoder.decode(byteArrayOf(), byteArrayOf()) +
            AdLogger.instance.resolveMessage(code)
    }
}
