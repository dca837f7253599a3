/*
 * Coordinates in-app charging for the SDK: it wires SDK events to handlers, loads product details,
 * starts purchases and recovery, and sorts incoming transactions. Registering a charge callback
 * after login does the one-time setup of the billing store, product types, product locales and the
 * notify manager. Charge, recovery and product queries check SdkState.chargeState() first, and
 * answer ChargeNotSupport when charging is unavailable. Incoming transactions are tagged with
 * their product type. A linked transaction whose order was already finished is consumed and left
 * out, using the MMKV flag that onChargeFinished sets.
 */
package com.ads

class ChargeManager : AdRegistry {
    companion object {
        const val NOTIFY_RECORD_TABLE = "notify_record"
        val logger = Logger(ChargeManager::class)
    }

    // Set once the products were loaded without a pending call event; later loads are skipped.
    var productsLoaded = false
    /**
     * Guards the one-time setup in onChargeSetCallback. Nothing here sets it back to false, so
     * later callback registrations only replace the stored callback.
     */
    var callbackRegistered = false

    private val chargeStore = BillingManager(this)
    val chargeScheduler: Scheduler by lazy { HandlerDispatcher("charge") }
    /**
     * Creates notify_record, which has one row per order_sn (the primary key) and an integer
     * status. Its table name matches NOTIFY_RECORD_TABLE.
     */
    val database: Database by lazy {
        Database("charge", mutableListOf("create table if not exists notify_record(order_sn text primary key,status integer)"))
    }
    private val transactionStore = ChargeTransactionsDispatcherHolder(this)
    private val nonConsumableStore = ChargeNotifyManager(this)
    private val productRepository = ProductList()
    override fun getTypedListeners(): List<EventObserver<*>> = emptyList()

    fun getNonConsumableStore() = nonConsumableStore
    fun getChargeStore() = chargeStore
    fun getProductRepository() = productRepository
    fun getTransactionStore() = transactionStore


    fun initProducts() {
        if (productsLoaded) {
            return
        }
        logger.debug { "initProductLocales start" }
        // Only ids of product type 0 are loaded here. The query is skipped unless the charge state
        // is 1 and at least one such id exists.
        val productIds = productRepository.getIdsOfType(0)
        if (SdkState.chargeState() == 1 && productIds.isNotEmpty()) {
            queryProducts(productIds, null)
        }
    }

    /**
     * Each handler is bound to an SdkEvent ordinal, with the events it depends on given in
     * requireStates. Charge and ChargeRecovery also take LogoutGuard::trackLoading as a hook.
     */
    override fun getAdapters(): List<EventStep<*, *>> {
        return listOf(
                PairEventHandler(SdkEvent.ChargeSetCallback.ordinal, ::onChargeSetCallback)
                        .requireStates(SdkEvent.Login.ordinal),
                HookedEventHandler(SdkEvent.Charge.ordinal, ::callCharge, LogoutGuard::trackLoading)
                        .requireStates(SdkEvent.ChargeSetCallback.ordinal),
                CallbackHandler(SdkEvent.ChargeRecoverySilent.ordinal, ::callChargeRecoverySilent)
                        .requireStates(SdkEvent.ChargeSetCallback.ordinal, SdkEvent.ChargeCan.ordinal),
                HookedEventHandler(SdkEvent.ChargeRecovery.ordinal, ::callChargeRecovery, LogoutGuard::trackLoading)
                        .requireStates(SdkEvent.ChargeSetCallback.ordinal),
                CallbackHandler(SdkEvent.ChargeProducts.ordinal, ::callChargeProducts)
                        .requireStates(SdkEvent.Init.ordinal),
                PairEventHandler(SdkEvent.ChargeTransactions.ordinal, ::onChargeTransactions),
                PairEventHandler(SdkEvent.ChargeFinished.ordinal, ::onChargeFinished)
        )
    }

    /**
     * The callback is registered globally with EventDispatcher2, not in a caller's registry. When
     * finalCallEvent is given, the product map is forwarded to it even if it is null.
     */
    fun queryProducts(list: List<String>, finalCallEvent: Int?) {
        val callback = EventDispatcher2.register { _: Int, products: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            if (products != null) {
                for (entry in products.entries) {
                    productRepository.saveLocale(entry.value)
                }
                // productsLoaded is set only on a successful load made without a follow-up event. A null
                // result leaves it false, so a later initProducts call retries.
                if (finalCallEvent == null) {
                    productsLoaded = true
                }
            }
            if (finalCallEvent != null) {
                EventDispatcher2.dispatch(finalCallEvent, products, true)
            }
        }
        chargeStore.queryProducts(list, callback)
    }

    fun onChargeSetCallback(callEvent: Int, callback: (Int, String, ResultType) -> Unit, disposer: EventHandlerContext) {
        logger.debug { "onChargeSetCallback" }
        // Returns before storing the callback when not logged in, so no setup happens until a call
        // made after login.
        val loginSuccess = SdkState.pipeline.isLoggedIn()
        if (!loginSuccess) {
            logger.debug { "don't start because login fail" }
            return
        }
        // Replaced on every call, so the latest registered callback is the one used.
        SdkState.chargeCallback.value = callback
        if (!callbackRegistered) {
            callbackRegistered = true
            chargeStore.initialize()
            // When the fetched types are not empty, they are merged into the repository and
            // initProducts runs again so newly typed ids get loaded.
            ProductTypesFetcher(this).fetchProductTypes(Int.MAX_VALUE) {
                if (!it.isNullOrEmpty()) {
                    productRepository.mergeProductTypes(it)
                    initProducts()
                }
            }
            // This runs before the product types arrive. The reload after putProductTypes covers
            // ids that only become known then, and productsLoaded stops a second load once one has
            // succeeded.
            initProducts()
            nonConsumableStore.start()
        }
        // Runs on every successful call, not only the first. Its result is only logged.
        EventDispatcher2.fetch(SdkEvent.ChargeRecoverySilent.ordinal) { ret: Int, msg: String, _: Any? ->
            logger.debug { "observeStart,recovery silent finish,ret=$ret,msg=$msg" }
        }
    }


    // Charge state: 0 = not supported, 1 = ready, 2 = not ready yet.
    fun callCharge(callEvent: Int, params: ChargeOptions, disposer: EventHandlerContext) {
        // Any state other than 0 or 2 falls to the else branch and charges right away.
        when (SdkState.chargeState()) {
            0 -> {
                logger.debug { "charge not support" }
                EventDispatcher2.dispatchResult(callEvent, 0, ResultText.ChargeNotSupport.ordinal)
            }

            2 -> {
                logger.debug { "charge not ready" }
                // Deferred. When the handler runs, it checks the state again and either charges or
                // answers ChargeNotSupport on the original callEvent.
                val handler: (Int, Any?, EventHandlerContext) -> Unit = { _, _, _ ->
                    if (SdkState.chargeState() == 1) {
                        val client = SdkHelperHolder(this)
                        client.charge(params)
                    } else {
                        EventDispatcher2.dispatchResult(callEvent, 0, ResultText.ChargeNotSupport.ordinal)
                    }
                }
                disposer.registry.register(handler)
            }
            else -> {
                logger.debug { "charge start" }
                val client = SdkHelperHolder(this)
                client.charge(params)
            }

        }
    }

    fun callChargeRecoverySilent(callEvent: Int, params: Unit, disposer: EventHandlerContext) {
        logger.debug { "callChargeRecoverySilent start" }
        // Unlike callChargeRecovery, this does not check the charge state. The handler's required
        // states are meant to gate it instead.
        chargeStore.recover(callEvent)
    }

    fun callChargeRecovery(callEvent: Int, params: Unit, disposer: EventHandlerContext) {
        if (SdkState.chargeState() != 1) {
            EventDispatcher2.dispatchResult(callEvent, 0, ResultText.ChargeNotSupport.ordinal)
            return
        }
        logger.debug { "chargeRecovery start" }
        chargeStore.recover(callEvent)
    }

    fun callChargeProducts(callEvent: Int, params: List<String>, disposer: EventHandlerContext) {
        if (SdkState.chargeState() != 1) {
            logger.debug { "callChargeProducts not ready" }
            EventDispatcher2.dispatchResult(callEvent, 0, ResultText.ChargeNotSupport.ordinal)
            return
        }
        // The callback lives in the caller's registry, not the global dispatcher. Each returned
        // product is also saved as a locale, as queryProducts does.
        val callback = disposer.registry.register { _: Int, platformProducts: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            logger.debug { "callChargeProducts platformProducts=$platformProducts" }
            // A null map is treated as a failed query. Both outcomes answer the caller's callEvent.
            if (platformProducts == null) {
                EventDispatcher2.dispatchResult(callEvent, 0, ResultText.ChargeProductFail.ordinal)
                return@register
            }
            // Example: if params is [a, b, c] and the platform returns {c, a}, the result is [a,
            // c]. A success is still sent when nothing matches, with an empty list.
            val productInfos = LinkedHashMap<String, ProductInfo>()
            for (entry in platformProducts.entries) {
                productRepository.saveLocale(entry.value)
                productInfos[entry.key] = ProductInfo(
                        entry.value.id,
                        entry.value.money,
                        entry.value.name,
                        entry.value.name
                )
            }
            // Keep the order of the requested product ids, skipping unknown ones
            val result = ArrayList<ProductInfo>()
            for (productId in params) {
                productInfos[productId]?.let { result.add(it) }
            }
            EventDispatcher2.dispatchResult(callEvent, 1, ResultText.Success.ordinal, result)
        }
        logger.debug { "callChargeProducts start" }
        chargeStore.queryProducts(params, callback)
    }

    fun onChargeTransactions(callEvent: Int, params: ChargeTransactionsData, disposer: EventHandlerContext) {
        logger.debug { "onChargeTransactions,data=$params" }
        // Clears the registry entries for this callEvent before any transaction is handled.
        disposer.registry.removeEvents(callEvent)
        // An empty batch is answered as a success, but only if the batch carries a callEvent.
        if (params.trans.isEmpty()) {
            params.callEvent?.let {
                EventDispatcher2.dispatchResult(it, 1, ResultText.Success.ordinal)
            }
            return
        }
        val nonConsumableService = mutableSetOf<String>()
        // Transactions whose product type is unknown keep their state and are never filtered. The
        // set holds product ids, so filtering below matches by product id.
        for (transaction in params.trans) {
            val productInfo = productRepository.getProductType(transaction.productId)
            productInfo?.let {
                transaction.setState(it)
                if (transaction.isLinked()) {
                    nonConsumableService.add(transaction.productId)
                }
            }
        }
        if (nonConsumableService.isEmpty()) {
            transactionStore.dispatch(params.trans, params.callEvent)
            return
        }
        // Gets the filtered list. If every transaction was filtered out, it reports success
        // instead of dispatching an empty batch.
        val callback = disposer.registry.register { _: Int, data1: List<Transaction>, _: EventHandlerContext ->
            if (data1.isEmpty()) {
                if (params.callEvent != null) {
                    EventDispatcher2.dispatchResult(params.callEvent, 1, ResultText.Success.ordinal)
                }
            } else {
                transactionStore.dispatch(data1, params.callEvent)
            }
        }
        // Non-consumable transactions already recorded locally are consumed and left out
        chargeScheduler.runOnMain {
            val remaining = ArrayList<Transaction>()
            for (transaction in params.trans) {
                if (nonConsumableService.contains(transaction.productId)) {
                    // The MMKV instance must exist here, or !! throws. The flag read is the one
                    // onChargeFinished writes for the same transaction key.
                    if (!MmkvStore.getInstance()!!.getBoolean(CacheKeys.tranKey(transaction))) {
                        logger.debug { "onChargeTransactions,no filter-${transaction.orderId}" }
                        remaining.add(transaction)
                        continue
                    }
                    transaction.execute()
                    logger.debug { "onChargeTransactions,filter nonConsumable-${transaction.orderId}" }
                    continue
                }
                remaining.add(transaction)
            }
            EventDispatcher2.dispatch(callback, remaining, true)
        }
    }

    fun onChargeFinished(callEvent: Int, params: String, disposer: EventHandlerContext) {
        logger.debug { "onChargeFinished,order_sn=$params" }
        disposer.registry.removeEvents(callEvent)
        // Takes the transaction out of the notify manager by order_sn. Only a linked one gets the
        // flag, so a later redelivery of it is consumed in onChargeTransactions.
        val transaction = nonConsumableStore.removeTransaction(params)
        if (transaction != null && transaction.isLinked()) {
            logger.debug { "onChargeFinished,set nonConsumable-${transaction.orderId}" }
            MmkvStore.getInstance()!!.putBoolean(CacheKeys.tranKey(transaction), true)
        }
    }


    /**
     * Carries the optional event to answer and the batch of transactions. A null callEvent means
     * no success result is sent for an empty or fully filtered batch.
     */
    data class ChargeTransactionsData(val callEvent: Int?, val trans: List<Transaction>) {

        /**
         * Logs only the transaction count, not their contents, which keeps the
         * onChargeTransactions debug line short.
         */
        override fun toString(): String {
            return StringBuilder().apply {
                append("callEvent=").append(callEvent).append(",trans=").append(trans.size)
            }.toString()
        }
    }
}
