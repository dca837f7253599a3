/*
 * Admits sessions for publishing and re-sends pending records in the background. submit either
 * publishes at once or enqueues a Reporter callback, which a main-thread lookup then completes
 * with null or a string clock. The callback finishes sessions that the connected session's second2
 * already covers. It routes non-connecting sessions through a PendingGroup keyed by request key
 * and session name, then registers admitted sessions in activeItems and publishes them. release
 * finishes the active session, promotes the group's next candidate by resubmitting it on the main
 * thread, and passes the detail to SyncWorker. SyncWorker polls stored rows on a 10-second
 * RetryScheduler and uploads them.
 */
package com.ads

import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

/**
 * Dispatch queue for sessions with grouped admission and background re-sending of pending records.
 *
 * Public API: [submit], [release], [start].
 */
class SyncQueue(private val dependencies: SyncController) {

    companion object {
        private val logger = Logger(SyncQueue::class)
    }

    /** Active sessions keyed by request detail. */
    private val activeItems = mutableMapOf<String, BaseSession>()
    /** Pending groups keyed by request key and session name. */
    private val pendingGroups = mutableMapOf<String, PendingGroup>()

    /**
     * The worker shares dependencies.pendingState with the cache lookup in submit.
     */
    private val worker = SyncWorker(dependencies.repository, dependencies.pendingState)

    fun submit(
        session: BaseSession,
        params: RequestParams,
        direct: Boolean = false,
    ) {
        // Direct sessions skip the clock lookup and grouping and are never put in activeItems, so
        // release finds nothing to finish for them.
        if (direct) {
            publish(session, params)
            return
        }
        val key = params.key
        val callbackId = Reporter.queue.enqueue { _, clock, _ ->
            if (clock == null) return@enqueue
            if (!session.isConnecting) {
                if (session.isConnected) {
                    val serverClock = session.second2
                    Napier.i { SafeText.decode(byteArrayOf(), byteArrayOf()) + session + SafeText.codec.decode(byteArrayOf(), byteArrayOf(10)) + clock + SafeText.codec.decode(byteArrayOf(), byteArrayOf()) + serverClock }
                    // Strings compare lexicographically, so clock "0012" against serverClock
                    // "0010" finishes the session, and an empty clock never passes.
                    if (serverClock.isNotEmpty() && clock >= serverClock) {
                        session.finish(false)
                        return@enqueue
                    }
                }
                // Only a session admitted by its group is published
                val groupKey = "$key^${session.name}"
                // release rebuilds this key from session.first2, so promotion only finds the group
                // when that matches params.key.
                val group = pendingGroups.getOrPut(groupKey) { PendingGroup() }
                // False means the group parked the session, and it is published only if a later
                // promote returns it.
                if (!group.offer(session, params)) return@enqueue
            }
            // Connecting sessions reach this point without any grouping.
            activeItems[params.detail] = session
            publish(session, params)
        }
        val store = dependencies.pendingState
        dependencies.repository.runOnMain {
            if (session.isConnecting) {
                val cachedValue = store.queryForMap(SafeText.decode(byteArrayOf(), byteArrayOf()), params.detail)
                // A non-empty cached row finishes the session and completes with null, which the
                // callback then ignores.
                if (cachedValue?.isNotEmpty() == true) {
                    session.finish(false)
                    AdLogger.instance.logError(ProtocolException(SafeText.codec.decode(byteArrayOf(), byteArrayOf(10)), SafeText.codec.decode(byteArrayOf(), byteArrayOf()) + params.detail))
                    Reporter.complete(callbackId, null)
                } else {
                    // The empty string lets the callback go on to register and publish the
                    // connecting session.
                    Reporter.complete(callbackId, "")
                }
            } else {
                val cleanKey = Labels.joinPair(key, session.name)
                val serverTime = MmkvStore.instance.getString(cleanKey)
                // An absent stored value becomes "", which is never at or above a non-empty
                // serverClock.
                Reporter.complete(callbackId, serverTime ?: "")
            }
        }
    }

    /** Builds an analytics record, logs it and hands it to the error handler via the main thread. */
    private fun publish(session: BaseSession, params: RequestParams) {
        // A missing payload becomes "" and a missing timeout becomes 0.
        val record = AnalyticsRecord(params.detail, params.payload ?: "", session.name, params.priority, params.cached, params.timeoutMillis ?: 0)
        logger.debug { SafeText.decode(byteArrayOf(), byteArrayOf()) + record }
        Delayer.instance.postToMain { AppGraph.errorHandler?.invoke(1, resolveName(EventKind.RECORD), record) }
    }

    fun start() {
        logger.debug { SafeText.decode(byteArrayOf(), byteArrayOf()) }
        worker.start()
    }

    fun release(recordDetail: String) {
        val session = activeItems.remove(recordDetail)
        if (session != null) {
            session.finish(true)
            // Promote next pending session in same group
            if (!session.isConnecting) {
                val groupKey = "${session.first2}^${session.name}"
                val group = pendingGroups[groupKey]
                val next = group?.promote()
                if (next == null) {
                    // With no candidate the group is dropped, and the next offer starts a new
                    // group with that session as leader.
                    pendingGroups.remove(groupKey)
                } else {
                    // Defer submitting the promoted session
                    Delayer.instance.postToMain { submit(next.first, next.second) }
                }
            }
        }
        // Details with this prefix are released without a worker send.
        if (!recordDetail.startsWith(SafeText.codec.decode(byteArrayOf(), byteArrayOf(10))))
            worker.sendItem(recordDetail)
    }

    /** Tracks the leading session of a group and the next candidate to promote. */
    class PendingGroup {
        private var leader: BaseSession? = null
        private var candidate: Pair<BaseSession, RequestParams>? = null
        private var waiting: MutableMap<String, BaseSession> = mutableMapOf()
        private var deferred: MutableMap<String, BaseSession> = mutableMapOf()

        /**
         * Example: with leader clock "05", a session at "03" goes to waiting. A session at "07"
         * goes to deferred and becomes candidate if it is above the current candidate's clock. A
         * session with an empty clock always replaces the candidate.
         */
        fun offer(session: BaseSession, params: RequestParams): Boolean {
            // Sessions whose clock the leader already covers are parked in waiting
            if (leader == null || leader === session) { leader = session; return true }
            val sessionClock = session.second2
            val leaderClock = leader!!.second2
            if (sessionClock.isNotEmpty() && leaderClock >= sessionClock) {
                waiting[session.version] = session; return false
            }
            deferred[session.version] = session
            val candidateClock = candidate?.first?.second2
            if (candidateClock == null || !sessionClock.isNotEmpty() || candidateClock < sessionClock)
                candidate = session to params
            return false
        }

        /** Cancel waiting, promote candidate -> returns (session, params) to transmit. */
        fun promote(): Pair<BaseSession, RequestParams>? {
            // Waiting sessions are finished, the candidate leads, and the remaining deferred
            // sessions become the new waiting set, finished at the next promote.
            waiting.values.forEach { it.finish(false) }
            val next = candidate ?: return null
            leader = next.first; candidate = null; deferred.remove(next.first.version); waiting = deferred; deferred = mutableMapOf()
            return next
        }
    }

    class SyncWorker(private val scheduler: Scheduler, private val store: SqliteDatabase) {

        private val throttle: RetryScheduler
        init {
            // The retry scheduler is built with a 10-second interval and fetchPending as its task.
            throttle = RetryScheduler(
                10.0.seconds,
                scheduler,
                ::fetchPending)
        }

        fun start() { throttle.start() }

        fun sendItem(key: String) {
            scheduler.runOnMain {
                // The store statement runs before the upload, on the same main-thread pass.
                store.execute(SafeText.decode(byteArrayOf(), byteArrayOf()), key)
                uploadBatch(listOf(key), false)
            }
        }

        fun fetchPending(): DispatchResult {
            val rows = store.queryForList(SafeText.decode(byteArrayOf(), byteArrayOf()))
                ?: return DispatchResult.NO_DATA
            if (rows.isEmpty()) return DispatchResult.EMPTY
            val detail = rows.mapNotNull { it[SafeText.codec.decode(byteArrayOf(), byteArrayOf(10))]?.toString() }
            logger.debug { SafeText.decode(byteArrayOf(), byteArrayOf()) + detail.size }
            if (detail.isEmpty()) return DispatchResult.EMPTY
            uploadBatch(detail, true)
            return DispatchResult.SENT
        }

        /** Per-request batch upload with inflight counter. */
        fun uploadBatch(details: List<String>, isRatePath: Boolean) {
            // The counter starts at the batch size. The response that brings it to zero
            // reschedules the throttle, so an empty list never reschedules.
            val inflight = atomic(details.size)
            for (detailKey in details) {
                val path: String = AppGraph.formatWithSuffix(detailKey, SafeText.codec.decode(byteArrayOf(), byteArrayOf(10)))
                EventReporter.sendEvent(ApiRequest(SafeText.decode(byteArrayOf(), byteArrayOf()), path), params = mapOf(SafeText.codec.decode(byteArrayOf(), byteArrayOf()) to detailKey), algo = 4) { error, _, map ->
                    val isLast = inflight.decrementAndGet() == 0
                    if (error == null) {
                        // Only a successful response runs this statement, using a value from the
                        // response map.
                        store.execute(SafeText.codec.decode(byteArrayOf(), byteArrayOf(10)), map[SafeText.codec.decode(byteArrayOf(), byteArrayOf())])
                    }
                    if (isLast) {
                        // Polled batches schedule with a delay, while sendItem batches restart the
                        // throttle.
                        if (isRatePath) throttle.scheduleWithDelay(throttle.delayMillis) else throttle.start(throttle.delayMillis)
                    }
                }
            }
        }
    }
}
