/*
 * Routes integer events and request messages between handlers that AdRegistry managers supply.
 * Until registerManagers runs, sendMessage and sendEvent only buffer into the pending lists. After
 * that, a message goes to the single CallbackHandler registered for its event id, and an event
 * fans out to the EventSlot for its id: its receivers, then its listeners, then its observers. Ids
 * in [0,9999] are recorded as fired, and each handler's matchesStates check against that set
 * decides whether it gets an EventHandlerContext. Ids from 10000 upward are handed out by
 * addCountedObserver.
 */
package com.ads

/**
 * 系统事件总线。
 */
class EventBus {

    companion object {
        private val LOGGER = Logger(EventBus::class)
        const val MIN_EVENT = 0
        const val MAX_EVENT = 9999
        const val RESET_COUNTER = -9999
        const val NO_EVENT = -1
    }

    /**
     * Holds one handler per event id; registering another CallbackHandler for the same id replaces
     * the earlier one.
     */
    private val callers = linkedMapOf<Int, CallbackHandler<*>>()
    private val listeners = linkedMapOf<Int, EventSlot>()
    // 已触发的内置事件, 只记录[0,9999]范围内的事件
    private val firedEvents = linkedSetOf<Int>()
    // 给事件自动计数
    private var nextId = 10000
    /**
     * Flipped only by registerManagers; while false, messages and events are buffered instead of
     * delivered.
     */
    private var ready = false
    private var pendingMessages: MutableList<CallbackEvent<*,*>>? = mutableListOf()
    private var pendingEvents: MutableList<Pair<Int, Any?>>? = mutableListOf()

    /**
     * 分两阶段; 第一阶段注册listener/caller, 第二阶段重放就绪前缓存的消息和事件.
     */
    fun registerManagers(vararg managers: AdRegistry) {
        managers.forEach {
            registerManager(it)
        }
        ready = true
        // The buffers are taken before their replay, so a later call, even one made by a handler
        // during the replay, registers managers but replays nothing.
        val messages = pendingMessages
        pendingMessages = null
        messages?.forEach {
            sendMessage(it)
        }
        val events = pendingEvents
        pendingEvents = null
        events?.forEach {
            sendEvent(it.first, it.second)
        }
    }

    fun removeListeners(event: Int) {
        // Drops the entire slot, so receivers, waiting steps and observers of that event, counted
        // ones included, are all gone.
        listeners.remove(event)
    }

    fun isEventWatched(event: Int): Boolean {
        // Tests the fired set, so this is true once sendEvent has delivered an id in [0,9999]
        // after startup, until removeEvents clears it.
        return firedEvents.contains(event)
    }

    private fun checkEvent(event: Int) {
        if (event < MIN_EVENT || event > MAX_EVENT) {
            // Throwing aborts the registration mid-way; steps of the same manager that were
            // already added stay registered.
            val e = RuntimeException("event($event)必须在[0,9999]范围内")
            ErrorReporter.report(e)
            throw e
        }
    }

    private fun registerManager(manager: AdRegistry) {
        manager.adapters.forEach { step ->
            checkEvent(step.eventId)
            // The manager's class name becomes the step's label, which the log lines in
            // sendMessage and sendEvent print.
            step.label = manager::class.qualifiedName
            if (step is CallbackHandler<*>) {
                callers[step.eventId] = step
            } else if (step is PairEventHandler<*>) {
                val slot = listeners[step.eventId] ?: EventSlot.create().also {
                    listeners[step.eventId] = it
                }
                slot.receivers.add(step)
            }
            // Each event the step waits on gets the step in its listeners list, so firing that
            // event can call onStart on it.
            step.getStateSet()?.forEach { event ->
                checkEvent(event)
                val slot = listeners[event] ?: EventSlot.create().also {
                    listeners[event] = it
                }
                slot.listeners.add(step)
            }
        }
        manager.typedListeners.takeIf {
            it.isNotEmpty()
        }?.let {
            addObservers(*it.toTypedArray())
        }
    }

    fun addObservers(vararg observers: EventObserver<*>) {
        observers.forEach { observer ->
            observer.events.forEach { event ->
                checkEvent(event)
                val slot = listeners[event] ?: EventSlot.create().also {
                    listeners[event] = it
                }
                slot.observers.add(observer)
            }
        }
    }

    fun removeObserver(observer: EventObserver<*>) {
        observer.events.forEach { event ->
            listeners[event]?.let { slot ->
                slot.observers.mapNotNull {
                    if (it === observer) {
                        it
                    } else {
                        null
                    }
                }.takeIf {
                    it.isNotEmpty()
                }?.let {
                    slot.observers.removeAll(it)
                }
            }
        }
    }

    fun <T> addObserver(func: (Int, T, EventHandlerContext)->Unit): Int {
        // Shorthand for a counted observer with a counter of 1.
        return addCountedObserver(1, func)
    }

    // 注册一个自增事件的观察者, 返回分配的事件id
    fun <T> addCountedObserver(counter: Int, func: (Int, T, EventHandlerContext)->Unit): Int {
        // nextId counts up from 10000; it can only equal -9999 after incrementing past
        // Int.MAX_VALUE wraps it negative.
        if (nextId == RESET_COUNTER) {
            nextId = 10000
        }
        // The first call returns 10000 and the next 10001. These ids skip checkEvent and lie
        // outside [0,9999], so sendEvent never records them as fired.
        val eventId = nextId++
        val wrapper = CountedEventHandler(eventId, func, counter)
        val slot = listeners[eventId] ?: EventSlot.create().also {
            listeners[eventId] = it
        }
        slot.observers.add(wrapper)
        return eventId
    }

    fun removeEvents(vararg events: Int) {
        events.forEach {
            // Clearing an id makes matchesStates treat it as not fired again, until the next
            // sendEvent for that id.
            firedEvents.remove(it)
        }
    }

    fun sendMessage(message: CallbackEvent<*,*>) {
        if (!ready) {
            // Buffered in arrival order and replayed in that order by registerManagers.
            pendingMessages?.add(message)
            return
        }
        val caller = callers[message.event]
        if (caller == null) {
            LOGGER.w("privateCall") {"caller not found,${message}"}
            ErrorReporter.report(AdException("EventQueue=caller_not_found", message.toString()), false)
            // return at once
            message.doCallback(CallbackMessage(message.event, 0, -1))
            return
        }
        // A busy caller, or one whose watched events have not all fired, gets the message without
        // an EventHandlerContext.
        if (caller.calling) {
            LOGGER.i("privateCall") {"caller is calling,${caller.label},${message}"}
            caller.dispatch(message)
            return
        }
        if (!caller.matchesStates(firedEvents)) {
            LOGGER.d("privateCall") {"caller watch events not ready,${caller.label},${message}"}
            caller.dispatch(message)
            return
        }
        caller.dispatch(message, EventHandlerContext(this@EventBus))
    }

    fun handleCallback(message: CallbackMessage) {
        val caller = callers[message.event]
        if (caller == null) {
            LOGGER.w("privateCallback") {"caller not found,${message}"}
            ErrorReporter.report(AdException("EventQueue=caller_not_found", message.toString()), false)
            return
        }
        // The returned value is first broadcast under the same id, so the fired set and the
        // waiting handlers update before finishMessage runs.
        sendEvent(message.event, message.ret)
        // The is Any branch matches only a non-null result; a null result dispatches nothing
        // further.
        when (val r = caller.finishMessage(message, this@EventBus)) {
            is Any -> {
                if (!caller.matchesStates(firedEvents)) {
                    caller.dispatch(r)
                } else {
                    caller.dispatch(r, EventHandlerContext(this@EventBus))
                }
            }
        }
    }

    fun sendEvent(event: Int, data: Any?) {
        if (!ready) {
            pendingEvents?.add(event to data)
            return
        }
        // 记录已触发的内置事件
        if (event >= 0 && event < 10000) {
            firedEvents.add(event)
        }
        val slot = listeners[event] ?: return
        val pair = event to data
        // notify receivers and wakeup callers
        slot.receivers.forEach {
            if (it.matchesStates(firedEvents)) {
                it.dispatch(pair, EventHandlerContext(this@EventBus))
            } else {
                LOGGER.d("privateSend") {"receiver watch events not ready,${it.label},${pair}"}
                it.dispatch(pair)
            }
        }
        slot.listeners.forEach {
            // A step that has pending work resumes only when this event arrives and all its
            // watched events have fired.
            if (it.hasPending() && it.matchesStates(firedEvents)) {
                it.onStart(EventHandlerContext(this@EventBus))
            }
        }
        slot.observers.forEach {
            it.dispatch(event, data, EventHandlerContext(this@EventBus))
        }
    }

    fun postToMain(fn: ()->Unit) {
        Delayer.postToMain(fn)
    }

    // 单个事件下的receivers/listeners/observers
    private class EventSlot {

        companion object {
            /**
             * The lazy lists are built on first access; sendEvent touches all three, so any slot
             * it reaches gets all its lists.
             */
            inline fun create(): EventSlot = EventSlot()
        }

        val receivers by lazy {
            mutableListOf<PairEventHandler<*>>()
        }
        val listeners by lazy {
            mutableListOf<EventStep<*,*>>()
        }
        val observers by lazy {
            mutableListOf<EventObserver<*>>()
        }
    }

}
