/*
 * Sets up the billing sync module: it maps request types to handler methods, names the request
 * types each route depends on, and owns the shared billing store, the per-product count tracker
 * and several lazily created helpers. SET_LISTENER (handleFunction) stores the listener and, on
 * its first successful call, connects the store, loads counts, syncs pending products and starts
 * the router. The other handlers query purchases or product details through the store and answer
 * through CallDispatcher with a ResultCode. Results arrive in registered callbacks, so most
 * replies are posted later, not inside the handler call. The flags listening and loaded make setup
 * and the pending sync happen once.
 */
package com.ads

class SyncController : RequestModule {

    override fun getHandlers(): List<Handler<*>> = emptyList()

    /**
     * Each route ties a RequestType ordinal to a handler, and dependsOn lists the ordinals it
     * waits on; for example, REFRESH waits on both SET_LISTENER and READY.
     */
    override fun getRoutes(): List<Route<*, *>> = listOf(
        KeyedRoute(RequestType.SET_LISTENER.ordinal, ::handleFunction)
            .dependsOn(RequestType.SETUP.ordinal),
        ToggleRoute(RequestType.RESPONSE.ordinal, ::handleResponse, ::setActive)
            .dependsOn(RequestType.SET_LISTENER.ordinal),
        PlainRoute(RequestType.REFRESH.ordinal, ::refreshPurchases)
            .dependsOn(RequestType.SET_LISTENER.ordinal, RequestType.READY.ordinal),
        ToggleRoute(RequestType.OBSERVE_REFRESH.ordinal, ::observeRefresh, ::setActive)
            .dependsOn(RequestType.SET_LISTENER.ordinal),
        PlainRoute(RequestType.ATTACH_ROUTER.ordinal, ::attachRouter),
        PlainRoute(RequestType.ADD_TASK.ordinal, ::addTask)
            .dependsOn(RequestType.INITIALIZED.ordinal),
        KeyedRoute(RequestType.RESOLVE.ordinal, ::resolveHandler),
        KeyedRoute(RequestType.FETCH_DETAILS.ordinal, ::fetchDetails),
        KeyedRoute(RequestType.HANDLE_TOKEN.ordinal, ::handleToken)
            .dependsOn(RequestType.INITIALIZED.ordinal)
    )

    /**
     * A null id means no reply is posted for this request; an empty keys list is answered with OK
     * and 1 without any checks.
     */
    data class PendingRequest(val id: Int?, val keys: List<EventParams>) {
        override fun toString(): String =
            StringCipher.decode(byteArrayOf(), byteArrayOf()) + id +
                StringCipher.decode(byteArrayOf(), byteArrayOf(10)) + keys.size
    }

    private val store = BillingManager(this)
    /**
     * Guards the one-time setup in handleFunction, so later SET_LISTENER calls only replace the
     * listener and post REFRESH.
     */
    private var listening = false
    /**
     * Set only when a sendPending call with a null apiId gets non-null details; after that,
     * syncPending does nothing.
     */
    private var loaded = false
    private val repository by lazy { Delayer.getOrCreate(StringCipher.decode(byteArrayOf(), byteArrayOf())) }

    /**
     * Built on first access: the store fills the product id list, which is then passed to the
     * database.
     */
    private val pendingState by lazy {
        val ids = mutableListOf<String>()
        store.fillProductIds(ids)
        SqliteDatabase(StringCipher.decode(byteArrayOf(), byteArrayOf(10)), ids)
    }

    fun getStore() = store
    private val ui by lazy { RequestScheduler(this) }
    private val router by lazy { SyncQueue(this) }
    /**
     * Holds a count per product id; splitByKind, syncPending and resolveHandler all choose their
     * branch from it.
     */
    private val tracker = MappingCache()

    /**
     * Sends the ids whose count is 0, but only when the attempt count is 1 and there is at least
     * one such id.
     */
    fun syncPending() {
        if (loaded) return
        logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
        val pending = tracker.idsWithCount(0)
        if (GraphFacade.getAttemptCount() == 1 && pending.isNotEmpty()) sendPending(pending, null)
    }

    /**
     * With a null apiId, the details only refresh the tracker and mark the module loaded; with an
     * apiId, the details are also forwarded to that id, even when they are null.
     */
    fun sendPending(ids: List<String>, apiId: Int?) {
        val ref = CallDispatcher.getCallbacks().register { _: Int, details: Map<String, ProductDetails>?, _: EventHandlerContext ->
            if (details != null) {
                for (entry in details.entries) {
                    tracker.update(entry.value)
                }
                if (apiId == null) loaded = true
            }
            if (apiId != null) CallDispatcher.dispatch(apiId, details, true)
        }
        store.queryProductDetails(ids, ref)
    }

    // Counts 1 and 2 go to the first list, 3 to the second, anything else to both.
    fun splitByKind(ids: List<String>): Pair<List<String>, List<String>> {
        val found = mutableListOf<String>()
        val missing = mutableListOf<String>()
        // An id with no count falls into else and goes to both lists; for counts a=1, b=3 and c
        // unknown, the result is ([a, c], [b, c]).
        ids.forEach { id ->
            when (tracker.findCount(id)) {
                1, 2 -> found.add(id)
                3 -> missing.add(id)
                else -> {
                    found.add(id)
                    missing.add(id)
                }
            }
        }
        return Pair(found, missing)
    }

    fun getUi() = ui
    fun getRepository() = repository
    fun getRouter() = router
    fun getPendingState() = pendingState
    fun getTracker() = tracker

    /**
     * This does the same work as refreshPurchases, but first answers UNAVAILABLE unless the
     * attempt count is 1.
     */
    fun observeRefresh(id: Int, unit: Unit, context: EventHandlerContext) {
        if (GraphFacade.getAttemptCount() != 1) { CallDispatcher.postRequest(id, 0, ResultCode.UNAVAILABLE.ordinal); return }
        logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
        store.queryPurchases(id)
        RouterModule().connect()
    }

    /**
     * Unlike observeRefresh, this has no attempt-count check.
     */
    fun refreshPurchases(id: Int, unit: Unit, context: EventHandlerContext) {
        logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
        store.queryPurchases(id)
        RouterModule().connect()
    }

    fun attachRouter(id: Int, payload: Any?, context: EventHandlerContext) {
        RouterModule().attach(router)
    }

    fun handleToken(id: Int, token: String, context: EventHandlerContext) { store.handleToken(token) }

    /**
     * The reply goes to the ADD_TASK ordinal, not to id; a null details map is answered with
     * QUERY_FAILED.
     */
    fun addTask(id: Int, ids: List<String>, context: EventHandlerContext) {
        if (GraphFacade.getAttemptCount() != 1) {
            logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
            CallDispatcher.postRequest(id, 0, ResultCode.UNAVAILABLE.ordinal)
            return
        }
        val cb = context.callbacks.register { _: Int, details: Map<String, ProductDetails>?, _: EventHandlerContext ->
            logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) + details }
            if (details == null) {
                CallDispatcher.postRequest(RequestType.ADD_TASK.ordinal, 0, ResultCode.QUERY_FAILED.ordinal)
                return@register
            }
            val infos = LinkedHashMap<String, ProductInfo>()
            for (entry in details.entries) {
                tracker.update(entry.value)
                infos[entry.key] = ProductInfo(
                    entry.value.productId,
                    entry.value.title,
                    entry.value.price,
                    entry.value.description
                )
            }
            // The output follows the order of the requested ids, and ids without details are
            // dropped; for ids [x, y, z] with details for z and x, the result is [x, z].
            val result = ArrayList<ProductInfo>()
            for (productId in ids) {
                val info = infos[productId]
                if (info != null) result.add(info)
            }
            CallDispatcher.postRequest(RequestType.ADD_TASK.ordinal, 1, ResultCode.OK.ordinal, result)
        }
        logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
        store.queryProductDetails(ids, cb)
    }

    /**
     * Checks run in order: empty keys give OK, a missing or empty token gives NO_TOKEN, and
     * otherwise keys are compared against the tracker.
     */
    fun resolveHandler(id: Int, finalAction: PendingRequest, context: EventHandlerContext) {
        logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) + finalAction }
        context.callbacks.retain(id)
        val rid = finalAction.id
        val keys = finalAction.keys
        if (keys.isEmpty()) {
            if (rid != null) CallDispatcher.postRequest(rid, 1, ResultCode.OK.ordinal, 1)
            return
        }
        val token = GraphFacade.prefs.fetchToken()
        if (token.isNullOrEmpty()) {
            if (rid != null) CallDispatcher.postRequest(rid, 0, ResultCode.NO_TOKEN.ordinal)
            return
        }
        // Holds the ids whose setState returned true; keys with no tracked count are skipped.
        val changed = LinkedHashSet<String>()
        keys.forEach { k ->
            tracker.findCount(k.id)?.let { st -> if (k.setState(st)) changed.add(k.id) }
        }
        // With no changes, or when rid is the OBSERVE_REFRESH ordinal, the keys go straight to the
        // UI without token verification.
        if (changed.isEmpty() || rid == RequestType.OBSERVE_REFRESH.ordinal) {
            ui.handleResult(keys, finalAction.id)
        } else {
            // If verification leaves no keys, the request is answered with OK and 1; otherwise the
            // kept keys go to the UI.
            val r1 = context.callbacks.register { _: Int, remaining: List<EventParams>, _: EventHandlerContext ->
                if (remaining.isEmpty()) {
                    if (finalAction.id != null) {
                        CallDispatcher.postRequest(finalAction.id, 1, ResultCode.OK.ordinal, 1)
                    }
                } else {
                    ui.handleResult(remaining, finalAction.id)
                }
            }
            // Runs on the repository: a changed key for which verify(token) is true is reported,
            // disabled and dropped; all other keys are kept in their original order.
            repository.execute {
                val kept = ArrayList<EventParams>()
                for (k in finalAction.keys) {
                    if (changed.contains(k.id)) {
                        if (k.verify(token)) {
                            AdLogger.logError(ReportedError(StringCipher.decode(byteArrayOf(), byteArrayOf()), k.describe()))
                            k.setEnabled(false)
                            continue
                        }
                        logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) + k }
                        kept.add(k)
                        continue
                    }
                    kept.add(k)
                }
                CallDispatcher.dispatch(r1, kept)
            }
        }
    }

    fun fetchDetails(id: Int, value: String, context: EventHandlerContext) {
        logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) + value }
        // The id is retained here; the router answers later through tryConnect.
        context.callbacks.retain(id)
        router.tryConnect(value)
    }

    fun handleFunction(id: Int, refreshHandler: (Int, String, BridgeResult) -> Unit, context: EventHandlerContext) {
        logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
        // If prefs are not ready, the call returns before the listener is stored and before
        // REFRESH is posted.
        if (!GraphFacade.prefs.isReady()) {
            logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
            return
        }
        // Replaced on every successful call, even after setup has already run.
        GraphFacade.callback.value = refreshHandler
        if (!listening) {
            listening = true
            store.connect()
            // The counts arrive later; only a non-null, non-empty map updates the tracker,
            // announces COUNTS_UPDATED and retries the pending sync.
            MappingLoader(this).fetchCounts(Int.MAX_VALUE) { counts: Map<String, Int>? ->
                if (counts != null && counts.isNotEmpty()) {
                    tracker.putCounts(counts)
                    CallDispatcher.dispatch(RequestType.COUNTS_UPDATED.ordinal)
                    syncPending()
                }
            }
            syncPending()
            router.start()
        }
        // REFRESH is posted on every successful call, and its callback only logs the request id
        // and message.
        CallDispatcher.postWithCallback(RequestType.REFRESH.ordinal) { requestId: Int, message: String, _: Any? ->
            logger.log {
                StringCipher.decode(byteArrayOf(), byteArrayOf()) + requestId +
                    StringCipher.decode(byteArrayOf(), byteArrayOf(10)) + message
            }
        }
    }

    fun handleResponse(id: Int, token: Token, context: EventHandlerContext) {
        val analytics = GraphFacade.getLogger()
        val eventName = StringCipher.decode(byteArrayOf(), byteArrayOf())
        // A null alias is logged as an empty string.
        analytics.logBasic(eventName, mapOf(
            StringCipher.decode(byteArrayOf(), byteArrayOf(10)) to token.digest,
            StringCipher.decode(byteArrayOf(), byteArrayOf()) to (token.alias ?: "")
        ))
        // Attempt count 0 is answered with UNAVAILABLE, and count 2 defers the decision to a
        // callback that checks the count again when it fires. Any other count submits the token at
        // once.
        when (GraphFacade.getAttemptCount()) {
            0 -> {
                AdLogger.logError(ReportedError(StringCipher.decode(byteArrayOf(), byteArrayOf())))
                CallDispatcher.postRequest(id, 0, ResultCode.UNAVAILABLE.ordinal)
            }
            2 -> {
                AdLogger.logError(ReportedError(StringCipher.decode(byteArrayOf(), byteArrayOf())))
                context.callbacks.register { _: Int, _: Any?, _: EventHandlerContext ->
                    if (GraphFacade.getAttemptCount() == 1) {
                        UploadManager(this).submit(token)
                    } else {
                        CallDispatcher.postRequest(id, 0, ResultCode.UNAVAILABLE.ordinal)
                    }
                }
            }
            else -> {
                logger.log { StringCipher.decode(byteArrayOf(), byteArrayOf()) }
                UploadManager(this).submit(token)
            }
        }
    }

    companion object {
        /**
         * JvmField exposes NAME to Java as a plain static field with no getter.
         */
        @JvmField
        val NAME = StringCipher.decode(byteArrayOf(), byteArrayOf())
        private val logger = Logger(SyncController::class)
    }
}
