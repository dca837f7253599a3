package com.ads

/** Shared event bus that receives every dispatched operation. */
private val queue = EventBus()

/** Returns the shared event bus. */
fun getQueue(): EventBus = queue

/**
 * Hands an operation to the event bus through [Delayer.runOnUi].
 *
 * @param operation operation to dispatch
 */
fun <T, R> post(operation: CallbackEvent<T, R>) {
    Delayer.runOnUi { queue.sendMessage(operation) }
}

/**
 * Wraps an input and its callback in a [CallbackEvent] and posts it.
 *
 * @param taskId identifier of the task
 * @param input value carried by the task
 * @param callback invoked with a code, a message and the result
 */
fun <T, R> postWithCallback(taskId: Int, input: T, callback: (Int, String, R?) -> Unit) { 
    post(CallbackEvent(taskId, input, callback)) 
}

/**
 * Wraps a callback in a [CallbackEvent] with no payload ([Unit]) and posts it.
 *
 * @param taskId identifier of the task
 * @param callback invoked with a code, a message and the result
 */
fun <R> postWithProgress(taskId: Int, callback: (Int, String, R?) -> Unit) { 
    post(CallbackEvent(taskId, Unit, callback)) 
}

/**
 * Replies to the caller of [taskId] with a [CallbackMessage] (code, text index, payload) through [Delayer.runOnUi].
 *
 * @param payload optional extra value, `null` by default
 */
fun postRequest(taskId: Int, ret: Int, text: Int, payload: Any? = null) { 
    Delayer.runOnUi { queue.handleCallback(CallbackMessage(taskId, ret, text, payload)) } 
}

/**
 * Publishes a code and an optional payload to the event bus.
 *
 * @param payload value to send, or `null`
 * @param inMain `true` to go through [Delayer.runOnUi], `false` to use [Delayer.postToMain]
 */
fun postWithFlag(code: Int, payload: Any? = null, inMain: Boolean = false) { 
    if (inMain) Delayer.runOnUi { queue.sendEvent(code, payload) } 
    else Delayer.postToMain { queue.sendEvent(code, payload) } 
}

/**
 * Passes a single code to [EventBus.removeEvents] through [Delayer.runOnUi].
 */
fun postRemoveEvent(code: Int) { 
    Delayer.runOnUi { queue.removeEvents(code) } 
}

/**
 * The bus verbs under the names the SDK's handlers call them by.
 */
object EventDispatcher2 {
    val registry: EventBus get() = queue
    fun instance(): EventBus = queue
    fun eventQueue(): EventBus = queue

    fun <T, R> request(code: Int, payload: T, fn: (Int, String, R?) -> Unit) = postWithCallback(code, payload, fn)
    fun <R> fetch(code: Int, fn: (Int, String, R?) -> Unit) = postWithProgress(code, fn)
    fun send(code: Int, payload: Any? = null) = postWithFlag(code, payload, true)
    fun post(code: Int, payload: Any? = null, inMain: Boolean = false) = postWithFlag(code, payload, inMain)
    fun dispatch(code: Int, payload: Any? = null, inMain: Boolean = false) = postWithFlag(code, payload, inMain)
    fun dispatch(code: Int, ret: Int, text: Int, data: Any? = null) = postRequest(code, ret, text, data)
    fun dispatchResult(code: Int, ret: Int, text: Int, data: Any? = null) = postRequest(code, ret, text, data)
    fun <T> register(fn: (Int, T, EventHandlerContext) -> Unit): Int = queue.addObserver(fn)
    fun <T> register(counter: Int, fn: (Int, T, EventHandlerContext) -> Unit): Int = queue.addCountedObserver(counter, fn)
}

fun dispatch(code: Int, payload: Any? = null, inMain: Boolean = false) = postWithFlag(code, payload, inMain)

fun EventBus.register(vararg managers: AdRegistry) = registerManagers(*managers)
fun <T> EventBus.register(fn: (Int, T, EventHandlerContext) -> Unit): Int = addObserver(fn)
fun <T> EventBus.enqueue(fn: (Int, T, EventHandlerContext) -> Unit): Int = addObserver(fn)
fun EventBus.removeStates(vararg events: Int) = removeEvents(*events)
fun EventBus.requireStates(vararg events: Int) = removeEvents(*events)
fun EventBus.unregister(event: Int) = removeListeners(event)
