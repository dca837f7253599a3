package com.ads

import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

class BillingManager(val store: SyncController) {

    private var billingClient: BillingClient? = null
    private val pendingFlows = mutableListOf<Slot>()
    private val historyDone = atomic(false)

    val productTypeSubs: String
        get() = StringDecoder.decode(byteArrayOf(), byteArrayOf())

    val productTypeInapp: String
        get() = StringDecoder.decode(byteArrayOf(), byteArrayOf())

    fun connect() {
        CallDispatcher.queue.register(
            name = StringDecoder.decode(byteArrayOf(), byteArrayOf()),
            entry = PairEventQueue(
                index = Action.OWNED_PRODUCTS.ordinal,
                handler = ::queryPurchaseHistory
            ).withKeys(intArrayOf(Action.RESTORE_PURCHASES.ordinal))
        )

        val builder = BillingClient.newBuilder(ActivityProvider.activity)

        billingClient = builder
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
                    val tag = if (pendingFlows.isEmpty()) null
                    else pendingFlows.removeFirst().let {
                        if (it.done.compareAndSet(false, true)) it.index else null
                    }
                    Napier.d {
                        StringDecoder.decode(byteArrayOf(), byteArrayOf()) + result +
                            StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + purchases
                    }

                    when (result.responseCode) {
                        BillingResponseCode.OK -> {
                            val tasks = mutableListOf<PurchaseAcknowledgeTask>()
                            if (purchases != null && purchases.isNotEmpty()) {
                                for (p in purchases) {
                                    val uid = LineParts(p.accountIdentifiers?.obfuscatedProfileId)
                                    tasks.add(PurchaseAcknowledgeTask(billingClient, p, uid))
                                }
                            }
                            CallDispatcher.postWithFlag(Action.PURCHASES.ordinal, SyncController.PendingRequest(tag, tasks), true)
                        }

                        else -> {
                            val code = when (result.responseCode) {
                                BillingResponseCode.SERVICE_TIMEOUT -> ErrorCode.SERVICE_UNAVAILABLE
                                BillingResponseCode.FEATURE_NOT_SUPPORTED -> ErrorCode.BILLING_UNAVAILABLE
                                BillingResponseCode.USER_CANCELED -> ErrorCode.USER_CANCELED
                                BillingResponseCode.SERVICE_UNAVAILABLE -> ErrorCode.SERVICE_UNAVAILABLE
                                BillingResponseCode.BILLING_UNAVAILABLE -> ErrorCode.BILLING_UNAVAILABLE
                                BillingResponseCode.ITEM_UNAVAILABLE -> ErrorCode.ITEM_UNAVAILABLE
                                BillingResponseCode.DEVELOPER_ERROR -> ErrorCode.DEVELOPER_ERROR
                                BillingResponseCode.ITEM_ALREADY_OWNED -> ErrorCode.ITEM_ALREADY_OWNED
                                else -> ErrorCode.BILLING_ERROR
                            }
                            if (tag != null) {
                                AdLogger.instance.logError(
                                    ProtocolException(
                                        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)),
                                        resolveName(code)
                                    )
                                )
                                CallDispatcher.postRequest(tag, 0, code.ordinal)
                            }
                        }
                    }
                }
            })
            .enablePendingPurchases()
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                AppGraph.setAttemptsProvider { 0 }
                Delayer.instance.postDelayedOnMain(5.seconds) {
                    billingClient!!.startConnection(this)
                }
            }

            override fun onBillingSetupFinished(result: BillingResult) {
                when (result.responseCode) {
                    BillingResponseCode.OK -> {
                        AppGraph.setAttemptsProvider { 1 }
                    }

                    BillingResponseCode.SERVICE_TIMEOUT, BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.SERVICE_DISCONNECTED -> {
                        Delayer.instance.postDelayedOnMain(5.seconds) {
                            billingClient!!.startConnection(this)
                        }
                    }

                    else -> {
                        AdLogger.instance.logError(
                            ProtocolException(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + result.responseCode)
                        )
                    }
                }
            }

        })
    }

    private fun querySkuDetails(
        kind: Int,
        ids: List<String>,
        tag: Int
    ) {
        UiHelper.runSafely(tag) {
            val params = SkuDetailsParams.newBuilder()
            if (kind == 0) {
                params.setType(StringDecoder.decode(byteArrayOf(), byteArrayOf(10))).setSkusList(ids)
            } else {
                params.setType(StringDecoder.decode(byteArrayOf(), byteArrayOf(10))).setSkusList(ids)
            }
            billingClient!!.querySkuDetailsAsync(
                params.build(),
                { result, skuList -> onSkuDetails(tag, result, skuList) }
            )
        }
    }

    private fun onSkuDetails(
        tag: Int,
        result: BillingResult,
        skuList: List<SkuDetails>?
    ) {
        if (result.responseCode != BillingResponseCode.OK || skuList == null || skuList.isEmpty()) {
            if (result.responseCode != BillingResponseCode.OK) {
                AdLogger.instance.logError(
                    Exception(
                        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + result.responseCode +
                            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + result.debugMessage
                    )
                )
            }
            CallDispatcher.postWithFlag(tag, null, true)
            return
        }
        val map = mutableMapOf<String, EventParams>()
        for (sku in skuList) {
            map[sku.sku] = EventParams(
                id = sku.sku,
                name = sku.title,
                categoryValue = sku.introductoryPrice,
                targetValue = sku.priceAmountMicros.formatScaled(),
                currencyCode = sku.priceCurrencyCode,
                rawValue = sku
            )
        }
        CallDispatcher.postWithFlag(tag, map, true)
    }

    private fun queryPurchaseHistory(
        tag: Int,
        seen: Set<String>,
        cb: ValueHolder
    ) {
        Napier.i { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + seen }
        val types = arrayOf(
            StringDecoder.decode(byteArrayOf(), byteArrayOf()),
            StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
        )
        for (type in types) {
            billingClient?.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                    .setProductType(type)
                    .build()
            ) { result, list ->
                onPurchaseHistory(seen, result, list)
            }
        }
    }

    private fun onPurchaseHistory(
        seen: Set<String>,
        result: BillingResult,
        list: List<PurchaseHistoryRecord>?
    ) {
        if (result.responseCode != BillingResponseCode.OK) {
            val code = result.responseCode
            AdLogger.instance.logError(
                Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()) + code)
            )
            return
        }
        val requests = mutableListOf<TrackingRequest>()
        if (list != null) {
            for (record in list) {
                val pid = record.products.getOrNull(0) ?: continue
                val currentState = store.tracker.getState(pid) ?: continue
                if (currentState == 1) continue
                Napier.d { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + record.originalJson }
                if (pid !in seen) {
                    var purchaseTime = record.purchaseTime
                    if (purchaseTime <= 0L) {
                        purchaseTime = System.currentTimeMillis()
                    }
                    requests.add(
                        TrackingRequest(
                            pid,
                            record.purchaseToken,
                            record.signature,
                            purchaseTime
                        )
                    )
                }
            }
        }
        if (requests.isNotEmpty()) {
            CallDispatcher.postWithFlag(
                Action.PURCHASES.ordinal,
                SyncController.PendingRequest(null, requests)
            )
        }
    }

    fun queryPurchases(tag: Int) {
        val kinds = listOf(0, 1)
        val allTasks = mutableListOf<BaseSession>()
        val cb = CallDispatcher.queue.postWithProgress(kinds.size) { res, list, holder ->
            if (list != null) {
                allTasks.addAll(list)
            }
            if (res == -1) {
                if (historyDone.compareAndSet(false, true)) {
                    val dummy = mutableSetOf<String>()
                    for (t in allTasks) {
                        val task = t as PurchaseAcknowledgeTask
                        if (task.purchase.isAcknowledged) {
                            dummy.add(t.name)
                        }
                    }
                    CallDispatcher.postWithFlag(Action.OWNED_PRODUCTS.ordinal, dummy)
                }
                CallDispatcher.postWithFlag(Action.PURCHASES.ordinal, SyncController.PendingRequest(tag, allTasks))
            }
        }
        for (k in kinds) {
            val type = when (k) {
                1 -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
                else -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
            }
            UiHelper.runSafely(cb) {
                billingClient?.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(type).build()
                ) { result, purchaseList: MutableList<Purchase> ->
                    onPurchases(cb, result, purchaseList)
                }
            }
        }
    }

    private fun onPurchases(
        tag: Int,
        result: BillingResult,
        purchases: MutableList<Purchase>
    ) {
        val code = result.responseCode
        Napier.i {
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + code +
                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + purchases.size
        }
        if (code == BillingResponseCode.OK) {
            val tasks = mutableListOf<PurchaseAcknowledgeTask>()
            for (p in purchases) {
                val client = billingClient
                val uid = LineParts(p.accountIdentifiers?.obfuscatedProfileId)
                val t = PurchaseAcknowledgeTask(client, p, uid)
                tasks.add(t)
            }
            CallDispatcher.postWithFlag(tag, tasks, true)
        } else {
            AdLogger.instance.logError(
                Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()) + code)
            )
            CallDispatcher.postWithFlag(tag, null, true)
        }
    }

    fun queryProductDetails(ids: List<String>, tag: Int) {
        Napier.d { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + ids }
        val parts = store.splitByKind(ids)
        val inapps = parts.first
        val subs = parts.second

        val taskTypes = mutableSetOf<Int>()
        if (inapps.isNotEmpty()) taskTypes.add(0)
        if (subs.isNotEmpty()) taskTypes.add(1)

        val result = mutableMapOf<String, EventParams>()
        val cb = CallDispatcher.queue.postWithProgress(taskTypes.size) { res, map, holder ->
            if (map != null) {
                result.putAll(map)
            }
            if (res == -1) {
                Napier.i { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + result }
                CallDispatcher.postWithFlag(tag, result)
            }
        }

        for (kind in taskTypes) {
            UiHelper.runSafely(cb) {
                val params = QueryProductDetailsParams.newBuilder()
                if (kind == 0) {
                    params.setProductList(
                        inapps.map { id ->
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
                                .build()
                        }
                    )
                } else {
                    params.setProductList(
                        subs.map { id ->
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
                                .build()
                        }
                    )
                }
                billingClient!!.queryProductDetailsAsync(
                    params.build()
                ) { result, detailList ->
                    onProductDetails(kind, inapps, subs, cb, result, detailList)
                }
            }
        }
    }

    private fun onProductDetails(
        kind: Int,
        inapps: List<String>,
        subs: List<String>,
        tag: Int,
        result: BillingResult,
        detailList: MutableList<ProductDetails>
    ) {
        val code = result.responseCode
        if (code != BillingResponseCode.OK || detailList.isEmpty()) {
            if (code != BillingResponseCode.OK) {
                AdLogger.instance.logError(
                    Exception(
                        StringDecoder.decode(byteArrayOf(), byteArrayOf()) + code +
                            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + result.debugMessage
                    )
                )
            }
            // Product details are not supported: fall back to the SKU details API
            if (code == -2) {
                val ids = if (kind == 0) inapps else subs
                querySkuDetails(kind, ids, tag)
                return
            }
            CallDispatcher.postWithFlag(tag, null, true)
            return
        }

        val map = mutableMapOf<String, EventParams>()
        for (detail in detailList) {
            val type = detail.productType
            when (type) {
                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> {
                    val details = detail.oneTimePurchaseOfferDetails!!
                    map[detail.productId] = EventParams(
                        id = detail.productId,
                        name =detail.name,
                        categoryValue = details.formattedPrice,
                        targetValue = details.priceAmountMicros.formatScaled(),
                        currencyCode = details.priceCurrencyCode,
                        rawValue = detail
                    )
                }

                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> {
                    val lastPhase = detail.subscriptionOfferDetails?.lastOrNull()?.pricingPhases?.pricingPhaseList
                        ?.lastOrNull() ?: continue
                    map[detail.productId] = EventParams(
                        id = detail.productId,
                        name = detail.name,
                        categoryValue = lastPhase.formattedPrice,
                        targetValue = lastPhase.priceAmountMicros.formatScaled(),
                        currencyCode = lastPhase.priceCurrencyCode,
                        rawValue = detail
                    )
                }
            }

        }
        CallDispatcher.postWithFlag(tag, map, true)
    }

    fun launchPurchaseFlow(product: EventParams, userId: String?) {
        val builder = BillingFlowParams.newBuilder()
        if (product.rawValue is ProductDetails) {

            val details = product.rawValue as ProductDetails
            val type = details.productType

            val pdList: List<BillingFlowParams.ProductDetailsParams>? = when (type) {
                StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> {
                    val offers = details.subscriptionOfferDetails
                    var offerToken = ""
                    if (offers != null) {
                        offerToken = offers[0].offerToken
                        val params = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setOfferToken(offerToken)
                            .setProductDetails(details)
                            .build()
                        listOf(params)
                    } else {
                        null
                    }
                }

                StringDecoder.decode(byteArrayOf(), byteArrayOf()) -> {
                    val params = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build()
                    listOf(params)
                }

                else -> null
            }

            if (pdList == null) {
                CallDispatcher.postRequest(Action.PURCHASE_FLOW.ordinal, 0, ErrorCode.BILLING_UNAVAILABLE.ordinal)
                return
            }

            builder.setProductDetailsParamsList(pdList)

        } else {
            AdLogger.instance.logError(
                Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            )

            val skuDetails = product.rawValue
            builder.setSkuDetails(skuDetails as SkuDetails)
        }

        var finalUid = if (!AppConfig.isDebug()) {
            AppGraph.prefs.userId() ?: AppGraph.settings.deviceId()
        } else {
            StringDecoder.decode(byteArrayOf(), byteArrayOf())
        }
        val encodedId = AppUtils.hashString(AppGraph.logger.accountId())

        val params = builder
            .setIsOfferPersonalized(true)
            .setObfuscatedAccountId(encodedId)
            .setObfuscatedProfileId(
                "${(userId ?: "")}^${product.categoryValue}^${product.targetValue}^${finalUid}"
            )
            .build()

                try {
                    val result = billingClient!!.launchBillingFlow(ActivityProvider.activity, params)
                    if (result.responseCode == 0) {
                        val s = Slot(Action.PURCHASE_FLOW.ordinal)

                        pendingFlows.add(s)
                        // Fail the flow if no purchase update arrives in time
                        Delayer.instance.postDelayedOnMain(10.seconds) {
                            if (s.done.compareAndSet(false, true)) {
                                Napier.d { StringDecoder.decode(byteArrayOf(), byteArrayOf()) }
                                pendingFlows.remove(s)
                                CallDispatcher.postRequest(
                                    tag = s.index,
                                    type = 1,
                                    data = ErrorCode.PURCHASE_TIMEOUT.ordinal
                                )
                            }
                        }
                    } else {
                        AdLogger.instance.logError(
                            ProtocolException(
                                StringDecoder.decode(byteArrayOf(), byteArrayOf()),
                                StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "${result.responseCode}"
                            )
                        )
                        CallDispatcher.postRequest(Action.PURCHASE_FLOW.ordinal, 0, ErrorCode.BILLING_ERROR.ordinal)
                    }
                } catch (e: Throwable) {
                    AdLogger.instance.logError(e)
                    CallDispatcher.postRequest(Action.PURCHASE_FLOW.ordinal, 0, ErrorCode.BILLING_ERROR.ordinal)
                }

    }

    fun openStoreUrl(productId: String?) {
        var url = StringDecoder.decode(byteArrayOf(), byteArrayOf()) + ActivityProvider.activity.packageName
        if (!productId.isNullOrEmpty()) {
            url += StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + UrlCodec.urlEncode(productId)
        }
        try {
            val intent = Intent(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
            intent.data = Uri.parse(url)
            intent.setPackage(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ActivityProvider.activity.startActivity(intent)
        } catch (e: Throwable) {
            AdLogger.instance.logError(e)
        }
    }

    fun resetState(list: List<String>) {
    }

    fun release(tag: Int) {
    }
}
