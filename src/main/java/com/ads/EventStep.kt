package com.ads

/**
 * Event handler configuration with typed event and handler.
 */
abstract class EventStep<T1, T2>(
    val eventId: Int,
    val handler: (Int, T1, EventHandlerContext) -> Unit,
) {
    /**
     * Null means no requirement; matchesStates then accepts any state set.
     */
    var requiredStates: MutableSet<Int>? = null
    var label: String? = null
    val queue = ArrayDeque<T2>()

    abstract fun onStart(context: EventHandlerContext)
    
    abstract fun onEvent(data: T2, context: EventHandlerContext)

    /**
     * Runs a message now (with a context), or queues it until the handler can take it.
     */
    open fun dispatch(data: T2, context: EventHandlerContext) = onEvent(data, context)

    fun dispatch(data: T2) {
        enqueue(data)
    }

    /**
     * Adds the given states to the states this handler requires
     */
    fun requireStates(vararg events: Int): EventStep<T1, T2> {
        // The set is created lazily; repeated states collapse, and each call adds to earlier ones.
        if (requiredStates == null) {
            requiredStates = mutableSetOf()
        }
        events.forEach { event -> requiredStates!!.add(event) }
        // Returns the same step so it can be chained inside a list literal.
        return this
    }

    /**
     * Enqueue an event for this handler
     */
    fun enqueue(message: T2): Boolean {
        return queue.add(message)
    }

    /**
     * Check if this handler has pending events
     */
    fun hasPending(): Boolean = queue.isNotEmpty()

    /**
     * Check if the current state set matches this handler's requirements
     */
    fun matchesStates(eventStates: Set<Int>): Boolean {
        val required = requiredStates ?: return true
        // An empty required set also matches.
        return required.all { it in eventStates }
    }

    /**
     * Get the required states
     */
    fun getStateSet(): Set<Int>? {
        return requiredStates
    }
}
