package com.ads

/** Shared event bus that receives every dispatched operation. */
private val queue = EventBus()

/** Returns the shared event bus. */
fun getQueue(): EventBus = queue

/**
 * Hands an operation to the event bus through [CallDispatcher.runOnUi].
 *
 * @param operation operation to dispatch
 */
fun <T, R> post(operation: Dispatcher<T, R>) {
    CallDispatcher.instance.runOnUi { queue.dispatch(operation) }
}

/**
 * Wraps an input and its callback in a [Dispatcher] and posts it.
 *
 * @param taskId identifier of the task
 * @param input value carried by the task
 * @param callback invoked with a code, a message and the result
 */
fun <T, R> postWithCallback(taskId: Int, input: T, callback: (Int, String, R) -> Unit) { 
    post(Dispatcher(taskId, input, callback)) 
}

/**
 * Wraps a callback in a [LegacyOptions] task and posts it.
 *
 * @param taskId identifier of the task
 * @param callback invoked with a code, a message and the result
 */
fun <R> postWithProgress(taskId: Int, callback: (Int, String, R) -> Unit) { 
    post(LegacyOptions(taskId, callback)) 
}

/**
 * Dispatches an [Action] built from the given values through [CallDispatcher.runOnUi].
 *
 * @param payload optional extra value, `null` by default
 */
fun postRequest(taskId: Int, firstArg: Int, secondArg: Int, payload: Any? = null) { 
    CallDispatcher.instance.runOnUi { queue.dispatch(Action(taskId, firstArg, secondArg, payload)) } 
}

/**
 * Publishes a code and an optional payload to the event bus.
 *
 * @param payload value to send, or `null`
 * @param useCallDispatcher `true` to go through [CallDispatcher.runOnUi], `false` to use [CallDispatcher.postToMain]
 */
fun postWithFlag(code: Int, payload: Any? = null, useCallDispatcher: Boolean = false) { 
    if (useCallDispatcher) CallDispatcher.instance.runOnUi { queue.publish(code, payload) } 
    else CallDispatcher.instance.postToMain { queue.publish(code, payload) } 
}

/**
 * Passes a single code to [EventBus.clearActive] through [CallDispatcher.runOnUi].
 */
fun postInt(code: Int) { 
    CallDispatcher.instance.runOnUi { queue.clearActive(code) } 
}
