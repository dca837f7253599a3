package com.ads

/**
 * Callback bound to a set of action ids.
 */
open class Subscriber<T>(val callback: (event: Int, data: T, store: ValueHolder) -> Unit) {

    var ids: MutableSet<Int> = LinkedHashSet()

    @PublishedApi
    internal fun getIdSet(): Set<Int> = ids

    /**
     * Subscribes to one or more action IDs. When any of them fires, this listener is notified.
     */
    fun addIds(vararg newIds: Int): Subscriber<T> {
        for (id in newIds) ids.add(id)
        return this
    }

    /**
     * Invokes the callback, logging and reporting any failure it throws.
     */
    @Suppress("UNCHECKED_CAST")
    open fun dispatch(event: Int, data: Any?, store: ValueHolder) {
        try {
            callback(event, data as T, store)
        } catch (t: Throwable) {
            logger.e(t) { StringCipher.decode(byteArrayOf(), byteArrayOf()) + AdLogger.resolveMessage(event) }
            AdLogger.logError(t, false)
        }
    }

    companion object {
        private val logger = Logger(Subscriber::class)
    }
}
