/*
 * Sends stored events to the server and retries held ones through a RetryScheduler that polls
 * resolveState. reportEvent sends at once, reading the payload from the key-value client. flush
 * starts the scheduler, which sends the event held in cachedEvent or one loaded from the client.
 * An event is held only when its payload is non-null, and it is cleared after a successful send.
 * Results loaded later reach toState on the main thread through an observer callback.
 */
package com.ads

import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

class StoredEventSender(private val key: String, private val poller: Poller) {
    private val client = KeyValueStoreFactory.create(key)
    /**
     * Shared between the scheduler path and the observer callback, so it is an atomic reference;
     * it is set only in loadEvent and cleared only on a successful send.
     */
    private val cachedEvent = atomic<PendingEvent?>(null)
    private val scheduler = RetryScheduler(5.seconds, poller, ::resolveState)

    /** Event read from the client's stored map, kept until it has been sent. */
    class PendingEvent(map: Map<String, Any?>) {
        val payload: Any? = map[StringCipher.decode(byteArrayOf(), byteArrayOf())]
        val path: String = map[StringCipher.decode(byteArrayOf(), byteArrayOf())]?.toString() ?: ""
        val id: String = map[StringCipher.decode(byteArrayOf(), byteArrayOf())]?.toString() ?: ""

        override fun toString(): String = "$payload,$path,$id"
    }

    fun reportEvent(path: String, id: String) {
        // A null pendingPayload makes sendEvent read the payload from the client, and on failure
        // the scheduler restarts instead of delaying.
        sendEvent(path, id, null)
    }

    fun flush() {
        scheduler.start()
    }

    private fun resolveState(): DispatchResult {
        // Prefer the event already held in memory; otherwise read it from the client.
        val cached = cachedEvent.value
        // For example, with nothing cached and a ready client, loadEvent returns (null, true), so
        // this tick reports PENDING.
        val (saved, pending) = if (cached != null) cached to true else loadEvent()
        return toState(saved, pending)
    }

    /**
     * A non-null event is sent and yields SAVED even when pending is false; otherwise false means
     * MISSING and true means still loading.
     */
    private fun toState(saved: PendingEvent?, pending: Boolean): DispatchResult = when {
        saved != null -> {
            sendEvent(saved.path, saved.id, saved.payload)
            DispatchResult.SAVED
        }
        !pending -> DispatchResult.MISSING
        else -> DispatchResult.PENDING
    }

    private fun sendEvent(path: String, id: String, pendingPayload: Any?) {
        val payload = pendingPayload ?: client.read(path, id)
        val request = ApiRequest(StringCipher.decode(byteArrayOf(), byteArrayOf()), AppGraph.formatPlain(path), 3).apply {
            withQueryParams(ParamEncoder.encodeParams(mutableMapOf(StringCipher.decode(byteArrayOf(105), byteArrayOf(10)) to id)))
        }
        RequestExecutor.execute(request, { error, _ ->
            if (error != null) {
                Napier.e(tag = StringCipher.decode(byteArrayOf(), byteArrayOf())) {
                    StringCipher.decode(byteArrayOf(), byteArrayOf()) + key +
                        StringCipher.decode(byteArrayOf(), byteArrayOf(10)) + error + "}"
                }
                // A held event is retried after the scheduler's delay; otherwise the scheduler restarts.
                if (pendingPayload != null) scheduler.scheduleWithDelay(scheduler.delay) else scheduler.start()
                return@execute
            }
            if (payload != null) client.write(payload)
            // Only a held event is cleared here, so the next resolveState reads from the client
            // again.
            if (pendingPayload != null) {
                cachedEvent.value = null
                scheduler.scheduleWithDelay()
            }
        }, ::checkHttpStatus)
    }

    private fun loadEvent(): Pair<PendingEvent?, Boolean> {
        fun callback(map: Map<String, Any?>?) {
            // Stays true unless a map arrives without a payload, so a null map maps to PENDING.
            var saved: Boolean = true
            val event = if (map != null) {
                PendingEvent(map).apply {
                    if (payload != null) {
                        cachedEvent.value = this
                    } else {
                        saved = false
                    }
                }
            } else {
                null
            }
            poller.runOnMain { toState(event, saved) }
        }

        // The synchronous readAll is attempted only while the client is not ready; a null result
        // falls through to observing.
        if (!client.isReady()) {
            val cached = client.readAll()
            if (cached != null) {
                val event = PendingEvent(cached)
                if (event.payload != null) {
                    cachedEvent.value = event
                    return event to true
                }
                return null to false
            }
        }

        // Not available synchronously: the result is delivered later through the callback.
        client.observe(::callback)
        // Tells the caller the result is still loading; the callback reports the real state later.
        return null to true
    }
}
