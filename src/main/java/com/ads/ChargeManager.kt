package com.ads

class ChargeManager : AdRegistry {
    companion object {
        const val NOTIFY_RECORD_TABLE = "notify_record"
        val logger = Logger2(ChargeManager::class)
    }

    // Set once the products were loaded without a pending call event; later loads are skipped.
    var paused = false
    var callbackRegistered = false

    private val chargeStore = ChargeStore(this)
    val productStore: Scheduler by lazy { Bootstrap.MainThreadTaskRunner.scheduler("charge") }
    val database: Database by lazy {
        // order_sn is the primary key, so the table keeps one status row per order.
        Database("charge", mutableListOf("create table if not exists notify_record(order_sn text primary key,status integer)"))
    }
    private val transactionStore = ChargeTransactionsDispatcherHolder(this)
    private val nonConsumableStore = ChargeNotifyManager(this)
    private val productRepository = ProductList()
    override fun getTypedListeners(): List<EventStep<*>> = emptyList()

    fun getNonConsumableStore() = nonConsumableStore
    fun getChargeStore() = chargeStore
    fun getProductRepository() = productRepository
    fun getTransactionStore() = transactionStore


    fun initProducts() {
        if (paused) {
            return
        }
        logger.debug { "initProductLocales start" }
        val productIds = productRepository.productIds(0)
        if (AppCore.chargeState() == 1 && productIds.isNotEmpty()) {
            queryProducts(productIds, null)
        }
    }

    override fun getAdapters(): List<EventHandler<*, *>> {
        // Charge and both recoveries wait for ChargeSetCallback, which itself waits for Login.
        // Silent recovery also waits for ChargeCan.
        return listOf(
                PairEventHandler(ApiCode.ChargeSetCallback.ordinal, ::onChargeSetCallback)
                        .dependsOn(intArrayOf(ApiCode.Login.ordinal)),
                LinkHandler(ApiCode.Charge.ordinal, ::callCharge, ::eventHookLoading)
                        .dependsOn(intArrayOf(ApiCode.ChargeSetCallback.ordinal)),
                CallbackHandler(ApiCode.ChargeRecoverySilent.ordinal, ::callChargeRecoverySilent)
                        .dependsOn(intArrayOf(ApiCode.ChargeSetCallback.ordinal, ApiCode.ChargeCan.ordinal)),
                LinkHandler(ApiCode.ChargeRecovery.ordinal, ::callChargeRecovery, ::eventHookLoading)
                        .dependsOn(intArrayOf(ApiCode.ChargeSetCallback.ordinal)),
                CallbackHandler(ApiCode.ChargeProducts.ordinal, ::callChargeProducts)
                        .dependsOn(intArrayOf(ApiCode.Init.ordinal)),
                PairEventHandler(ApiCode.ChargeTransactions.ordinal, ::onChargeTransactions),
                PairEventHandler(ApiCode.ChargeFinished.ordinal, ::onChargeFinished)
        )
    }

    fun queryProducts(list: List<String>, finalCallEvent: Int?) {
        val callback = EventDispatcher2.callbacks().register { _: Int, products: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            if (products != null) {
                for (entry in products.entries) {
                    productRepository.putProduct(entry.value)
                }
                // paused is set only on a successful load made without a follow-up event. A null
                // result leaves it false, so a later initProducts call retries.
                if (finalCallEvent == null) {
                    paused = true
                }
            }
            // The follow-up event fires even when the query returned null, carrying that null.
            if (finalCallEvent != null) {
                EventDispatcher2.dispatch(finalCallEvent, products, true)
            }
        }
        chargeStore.queryProducts(list, callback)
    }

    fun onChargeSetCallback(callEvent: Int, callback: (Int, String, ResultType) -> Unit, disposer: EventHandlerContext) {
        logger.debug { "onChargeSetCallback" }
        val loginSuccess = AppCore.loginState.isSuccess()
        if (!loginSuccess) {
            logger.debug { "don't start because login fail" }
            return
        }
        AppCore.chargeCallback.value = callback
        // The one-time setup is guarded here, but the result callback is replaced on every call.
        if (!callbackRegistered) {
            callbackRegistered = true
            chargeStore.initialize()
            val value = PlatformProductWrapper(this)
            value.queryProductTypes(Int.MAX_VALUE) {
                if (!it.isNullOrEmpty()) {
                    productRepository.putProductTypes(it)
                    initProducts()
                }
            }
            // This runs before the product types arrive. The reload after putProductTypes covers
            // ids that only become known then, and paused stops a second load once one has
            // succeeded.
            initProducts()
            nonConsumableStore.start()
        }
        EventDispatcher2.observe(ApiCode.ChargeRecoverySilent.ordinal) { ret: Int, msg: String, _: Any? ->
            logger.debug { "observeStart,recovery silent finish,ret=$ret,msg=$msg" }
        }
    }


    // Charge state: 0 = not supported, 1 = ready, 2 = not ready yet.
    fun callCharge(callEvent: Int, params: ChargeOptions, disposer: EventHandlerContext) {
        when (AppCore.chargeState()) {
            0 -> {
                logger.debug { "charge not support" }
                EventDispatcher2.dispatchResult(callEvent, 0, ResultCode.ChargeNotSupport.ordinal)
            }

            2 -> {
                logger.debug { "charge not ready" }
                // While state is 2, the charge is deferred to a callback on the disposer. When it
                // runs, the state is read again: it charges only if the state became 1, and
                // otherwise reports not-supported.
                val handler: (Int, Any?, EventHandlerContext) -> Unit = { _, _, _ ->
                    if (AppCore.chargeState() == 1) {
                        val client = SdkHelperHolder(this)
                        client.charge(params)
                    } else {
                        EventDispatcher2.dispatchResult(callEvent, 0, ResultCode.ChargeNotSupport.ordinal)
                    }
                }
                disposer.callbacks.register(handler)
            }
            else -> {
                logger.debug { "charge start" }
                val client = SdkHelperHolder(this)
                client.charge(params)
            }

        }
    }

    /**
     * Unlike callChargeRecovery, this path skips the charge-state check.
     */
    fun callChargeRecoverySilent(callEvent: Int, params: Unit, disposer: EventHandlerContext) {
        logger.debug { "callChargeRecoverySilent start" }
        chargeStore.recover(callEvent)
    }

    fun callChargeRecovery(callEvent: Int, params: Unit, disposer: EventHandlerContext) {
        if (AppCore.chargeState() != 1) {
            EventDispatcher2.dispatchResult(callEvent, 0, ResultCode.ChargeNotSupport.ordinal)
            return
        }
        logger.debug { "chargeRecovery start" }
        chargeStore.recover(callEvent)
    }

    fun callChargeProducts(callEvent: Int, params: List<String>, disposer: EventHandlerContext) {
        if (AppCore.chargeState() != 1) {
            logger.debug { "callChargeProducts not ready" }
            EventDispatcher2.dispatchResult(callEvent, 0, ResultCode.ChargeNotSupport.ordinal)
            return
        }
        val callback = disposer.callbacks.register { _: Int, platformProducts: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            logger.debug { "callChargeProducts platformProducts=$platformProducts" }
            // A null map is treated as a failed query. Both outcomes are reported under
            // ApiCode.ChargeProducts.
            if (platformProducts == null) {
                EventDispatcher2.dispatchResult(ApiCode.ChargeProducts.ordinal, 0, ResultCode.ChargeProductFail.ordinal)
                return@register
            }
            val productInfos = LinkedHashMap<String, ProductInfo>()
            for (entry in platformProducts.entries) {
                productRepository.putProduct(entry.value)
                productInfos[entry.key] = ProductInfo(
                        entry.value.productId,
                        entry.value.price,
                        entry.value.title,
                        entry.value.description
                )
            }
            // Keep the order of the requested product ids, skipping unknown ones
            val result = ArrayList<ProductInfo>()
            // Each requested id contributes at most one entry per occurrence. Ids repeated in
            // params are therefore repeated in the result.
            for (productId in params) {
                productInfos[productId]?.let { result.add(it) }
            }
            EventDispatcher2.dispatchResult(ApiCode.ChargeProducts.ordinal, 1, ResultCode.Success.ordinal, result)
        }
        logger.debug { "callChargeProducts start" }
        chargeStore.queryProducts(params, callback)
    }

    fun onChargeTransactions(callEvent: Int, params: ChargeTransactionsData, disposer: EventHandlerContext) {
        logger.debug { "onChargeTransactions,data=$params" }
        disposer.callbacks.bind(intArrayOf(callEvent))
        // With nothing to process, success is reported only when a callEvent was supplied.
        if (params.trans.isEmpty()) {
            params.callEvent?.let {
                EventDispatcher2.dispatchResult(it, 1, ResultCode.Success.ordinal)
            }
            return
        }
        // This holds product ids, not orders, so every transaction sharing such an id gets the
        // stored-flag check. Transactions whose product type is unknown never land here and always
        // pass through.
        val nonConsumableService = mutableSetOf<String>()
        for (transaction in params.trans) {
            val productInfo = productRepository.productType(transaction.productId())
            productInfo?.let {
                transaction.setProductType(it)
                if (transaction.isNonConsumable()) {
                    nonConsumableService.add(transaction.productId())
                }
            }
        }
        if (nonConsumableService.isEmpty()) {
            transactionStore.dispatch(params.trans, params.callEvent)
            return
        }
        val callback = disposer.callbacks.register { _: Int, data1: List<Transaction>, _: EventHandlerContext ->
            if (data1.isEmpty()) {
                if (params.callEvent != null) {
                    EventDispatcher2.dispatchResult(params.callEvent, 1, ResultCode.Success.ordinal)
                }
            } else {
                transactionStore.dispatch(data1, params.callEvent)
            }
        }
        // Non-consumable transactions already recorded locally are consumed and left out
        productStore.execute {
            val remaining = ArrayList<Transaction>()
            for (transaction in params.trans) {
                if (nonConsumableService.contains(transaction.productId())) {
                    // A non-consumable counts as already delivered only when the flag written in
                    // onChargeFinished reads true. It is then consumed and kept out of the
                    // dispatched list.
                    if (!KvStores.of(AppStateFlow.DEFAULT).getBoolean(CacheKeys.nonConsumableKey(transaction))) {
                        logger.debug { "onChargeTransactions,no filter-${transaction.orderId()}" }
                        remaining.add(transaction)
                        continue
                    }
                    transaction.consume()
                    logger.debug { "onChargeTransactions,filter nonConsumable-${transaction.orderId()}" }
                    continue
                }
                remaining.add(transaction)
            }
            // This goes through the callback registered above. An empty list turns into a plain
            // success on params.callEvent instead of a dispatch to transactionStore.
            EventDispatcher2.dispatch(callback, remaining)
        }
    }

    fun onChargeFinished(callEvent: Int, params: String, disposer: EventHandlerContext) {
        logger.debug { "onChargeFinished,order_sn=$params" }
        disposer.callbacks.bind(intArrayOf(callEvent))
        // Only non-consumables get the persistent flag, so a later redelivery of the same order is
        // consumed instead of dispatched again.
        val transaction = nonConsumableStore.finishOrder(params)
        if (transaction != null && transaction.isNonConsumable()) {
            logger.debug { "onChargeFinished,set nonConsumable-${transaction.orderId()}" }
            KvStores.of(AppStateFlow.DEFAULT).putBoolean(CacheKeys.nonConsumableKey(transaction), true)
        }
    }


    data class ChargeTransactionsData(val callEvent: Int?, val trans: List<Transaction>) {

        /**
         * This logs only the transaction count, not the transactions themselves.
         */
        override fun toString(): String {
            return StringBuilder().apply {
                append("callEvent=").append(callEvent).append(",trans=").append(trans.size)
            }.toString()
        }
    }
}
