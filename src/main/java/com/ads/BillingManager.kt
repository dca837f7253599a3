/*
 * BillingManager connects to the Play billing client, looks up product prices, restores owned
 * purchases and starts purchase flows, passing each result to the program through
 * EventDispatcher2. The query methods register a counter callback, start one store query per
 * product kind and merge the answers into one dispatch. Product queries fall back to the
 * SKU-details API when the store answers -2. launchPurchaseFlow queues a Slot in pendingFlows, and
 * either the purchase listener set up in initialize or a 10-second timer claims it. initialize
 * must run before the query and launch methods, which dereference billingClient with !!.
 */
package com.ads

import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode
import io.github.aakira.napier.Napier
import kotlin.time.Duration.Companion.seconds

/**
 * store gives access to the product repository, which splitByKind and recover read to sort ids
 * into in-app and subscription queries.
 */
class BillingManager(val store: ChargeManager) {

    /**
     * Stays null until initialize builds the client; every later store call goes through it.
     */
    private var billingClient: BillingClient? = null
    /**
     * Holds one Slot for each purchase flow that launched with response code 0, oldest first. The
     * purchase listener takes from the head and the timeout removes its own Slot. Each Slot's done
     * flag lets only the first of the two report a result.
     */
    private val pendingFlows = mutableListOf<Slot>()

    val productTypeSubs: String
        get() = StringDecoder.decode(byteArrayOf(), byteArrayOf())

    val productTypeInapp: String
        get() = StringDecoder.decode(byteArrayOf(), byteArrayOf())

    /**
     * Needs a current activity; it both builds the client and, through the listener below,
     * receives every purchase update.
     */
    fun initialize() {
        val builder = BillingClient.newBuilder(ActivityHolder.currentActivity!!)

        billingClient = builder
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
                    // Takes the oldest pending flow as the call to answer. The tag stays null when
                    // nothing is pending or when the timeout has already claimed that Slot, so the
                    // result then goes only to ChargeTransactions and not to the Charge call.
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
                            // Each purchase becomes a PurchaseAcknowledgeTask carrying the
                            // LineParts of its profile id, which launchPurchaseFlow built.
                            // ChargeTransactions is dispatched even when purchases is null or
                            // empty, with an empty task list.
                            val tasks = mutableListOf<PurchaseAcknowledgeTask>()
                            if (purchases != null && purchases.isNotEmpty()) {
                                for (p in purchases) {
                                    val uid = LineParts(p.accountIdentifiers?.obfuscatedProfileId)
                                    tasks.add(PurchaseAcknowledgeTask(billingClient!!, p, uid))
                                }
                            }
                            EventDispatcher2.dispatch(SdkEvent.ChargeTransactions.ordinal, ChargeManager.ChargeTransactionsData(tag, tasks), true)
                        }

                        else -> {
                            // Several store codes share one result: FEATURE_NOT_SUPPORTED and
                            // BILLING_UNAVAILABLE both give ChargeNotSupport, and any code not
                            // listed gives ChargeTransactionFail.
                            val code = when (result.responseCode) {
                                BillingResponseCode.SERVICE_TIMEOUT -> ResultText.ChargeTransactionTimeout
                                BillingResponseCode.FEATURE_NOT_SUPPORTED -> ResultText.ChargeNotSupport
                                BillingResponseCode.USER_CANCELED -> ResultText.ChargeTransactionCancel
                                BillingResponseCode.SERVICE_UNAVAILABLE -> ResultText.ChargeTransactionFail
                                BillingResponseCode.BILLING_UNAVAILABLE -> ResultText.ChargeNotSupport
                                BillingResponseCode.ITEM_UNAVAILABLE -> ResultText.ChargeProductError
                                BillingResponseCode.DEVELOPER_ERROR -> ResultText.ChargeParamsError
                                BillingResponseCode.ITEM_ALREADY_OWNED -> ResultText.ChargeTranscationOwned
                                else -> ResultText.ChargeTransactionFail
                            }
                            // Failures are reported and answered only when a pending flow was
                            // claimed. Without a claimed flow, only the debug log above records
                            // the failure.
                            if (tag != null) {
                                ErrorReporter.report(
                                    AdException(
                                        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)),
                                        code.name
                                    ), false
                                )
                                EventDispatcher2.dispatchResult(tag, 0, code.ordinal)
                            }
                        }
                    }
                }
            })
            .enablePendingPurchases()
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // A disconnect marks charging unavailable, then reconnects after 5 seconds. It
                // reuses this same listener, so the retry repeats until setup succeeds.
                SdkState.setChargeStateProvider { 0 }
                Delayer.postDelayedOnMain(5.seconds) {
                    billingClient!!.startConnection(this)
                }
            }

            override fun onBillingSetupFinished(result: BillingResult) {
                // Code OK marks charging available. Timeout, unavailable and disconnected codes
                // retry after 5 seconds. Any other code is reported once and is not retried, so
                // the charge state keeps its last value.
                when (result.responseCode) {
                    BillingResponseCode.OK -> {
                        SdkState.setChargeStateProvider { 1 }
                    }

                    BillingResponseCode.SERVICE_TIMEOUT, BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.SERVICE_DISCONNECTED -> {
                        Delayer.postDelayedOnMain(5.seconds) {
                            billingClient!!.startConnection(this)
                        }
                    }

                    else -> {
                        ErrorReporter.report(
                            Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + result.responseCode)
                        )
                    }
                }
            }

        })
    }

    /**
     * Legacy lookup reached only from onProductDetails. It answers the same tag, so queryProducts'
     * counter takes it as the answer for that kind.
     */
    private fun querySkuDetails(
        kind: Int,
        ids: List<String>,
        tag: Int
    ) {
        runSafely(tag) {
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
        // A failed or empty answer still dispatches null to the tag, so a waiting counter can
        // finish. Only codes other than OK are reported.
        if (result.responseCode != BillingResponseCode.OK || skuList == null || skuList.isEmpty()) {
            if (result.responseCode != BillingResponseCode.OK) {
                ErrorReporter.report(
                    Exception(
                        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + result.responseCode +
                            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + result.debugMessage
                    )
                )
            }
            EventDispatcher2.dispatch(tag, null, true)
            return
        }
        // The map is keyed by SKU id. A duplicate id keeps the last entry.
        val map = mutableMapOf<String, PlatformProduct>()
        for (sku in skuList) {
            map[sku.sku] = PlatformProduct(
                id = sku.sku,
                name = sku.title,
                money = sku.introductoryPrice,
                num = formatScaled(sku.priceAmountMicros),
                currency = sku.priceCurrencyCode,
                platformData = sku
            )
        }
        EventDispatcher2.dispatch(tag, map, true)
    }

    /** The store's purchases, handed to ChargeManager as ChargeTransactions for callEvent. Subscriptions are asked only when some product is one. */
    fun recover(callEvent: Int) {
        // Kind 0 (in-app) is always queried. Kind 1 is added only when splitByKind puts some id
        // from getIdsOfType(0) into the subscription list. The counter expects one answer per
        // kind.
        val kinds = if (splitByKind(store.getProductRepository().getIdsOfType(0)).second.isEmpty()) listOf(0) else listOf(0, 1)
        val allTasks = mutableListOf<Transaction>()
        val cb = EventDispatcher2.register(kinds.size) { res: Int, list: List<Transaction>?, _: EventHandlerContext ->
            if (list != null) {
                allTasks.addAll(list)
            }
            // The callback adds each answered list and treats res == -1 as the sign that the last
            // expected answer has arrived. Only then does it dispatch the combined tasks.
            if (res == -1) {
                EventDispatcher2.dispatch(SdkEvent.ChargeTransactions.ordinal, ChargeManager.ChargeTransactionsData(callEvent, allTasks), true)
            }
        }
        for (k in kinds) {
            val type = when (k) {
                1 -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
                else -> StringDecoder.decode(byteArrayOf(), byteArrayOf())
            }
            // Each purchase query answers cb through onPurchases.
            runSafely(cb) {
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
        // A failed kind is reported and answers null, so the counter still advances. For example,
        // if in-app returns two purchases and the subscription query fails, ChargeTransactions
        // gets those two.
        if (code == BillingResponseCode.OK) {
            val tasks = mutableListOf<PurchaseAcknowledgeTask>()
            for (p in purchases) {
                val client = billingClient!!
                val uid = LineParts(p.accountIdentifiers?.obfuscatedProfileId)
                val t = PurchaseAcknowledgeTask(client, p, uid)
                tasks.add(t)
            }
            EventDispatcher2.dispatch(tag, tasks, true)
        } else {
            ErrorReporter.report(
                Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()) + code)
            )
            EventDispatcher2.dispatch(tag, null, true)
        }
    }

    /** Product details of ids as PlatformProducts, dispatched to tag (null when the store has none of them). */
    fun queryProducts(ids: List<String>, tag: Int) {
        Napier.d { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + ids }
        // Ids of unknown type fall into both lists, so one id can be queried as both kinds.
        // taskTypes then holds 0, 1 or both entries.
        val parts = splitByKind(ids)
        val inapps = parts.first
        val subs = parts.second

        val taskTypes = mutableSetOf<Int>()
        if (inapps.isNotEmpty()) taskTypes.add(0)
        if (subs.isNotEmpty()) taskTypes.add(1)

        val result = mutableMapOf<String, PlatformProduct>()
        // Maps from the two kinds are merged, and a later map overwrites equal keys. A merged
        // result with no entries is dispatched as null.
        val cb = EventDispatcher2.register(taskTypes.size) { res: Int, map: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            if (map != null) {
                result.putAll(map)
            }
            if (res == -1) {
                Napier.i { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + result }
                EventDispatcher2.dispatch(tag, result.ifEmpty { null })
            }
        }

        for (kind in taskTypes) {
            runSafely(cb) {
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
                // Each kind's answer goes to onProductDetails with the kind's own id lists, so a
                // fallback can pick the right list.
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
        // A failed or empty answer dispatches null, except for code -2 below. Only codes other
        // than OK are reported.
        if (code != BillingResponseCode.OK || detailList.isEmpty()) {
            if (code != BillingResponseCode.OK) {
                ErrorReporter.report(
                    Exception(
                        StringDecoder.decode(byteArrayOf(), byteArrayOf()) + code +
                            StringDecoder.decode(byteArrayOf(), byteArrayOf()) + result.debugMessage
                    )
                )
            }
            // Product details are not supported: fall back to the SKU details API
            if (code == -2) {
                // Re-queries just the failing kind's ids with the same tag, so the fallback
                // answers in place of this one.
                val ids = if (kind == 0) inapps else subs
                querySkuDetails(kind, ids, tag)
                return
            }
            EventDispatcher2.dispatch(tag, null, true)
            return
        }

        val map = mutableMapOf<String, PlatformProduct>()
        for (detail in detailList) {
            val type = detail.productType
            // Products of a type matching neither branch are left out of the map.
            when (type) {
                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> {
                    // One-time products take the price, its micros and its currency from the
                    // single purchase offer.
                    val details = detail.oneTimePurchaseOfferDetails!!
                    map[detail.productId] = PlatformProduct(
                        id = detail.productId,
                        name =detail.name,
                        money = details.formattedPrice,
                        num = formatScaled(details.priceAmountMicros),
                        currency = details.priceCurrencyCode,
                        platformData = detail
                    )
                }

                StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) -> {
                    // Subscriptions take the last pricing phase of the last offer. For a trial
                    // phase followed by a full-price phase, that gives the full price. Products
                    // without offers or phases are skipped.
                    val lastPhase = detail.subscriptionOfferDetails?.lastOrNull()?.pricingPhases?.pricingPhaseList
                        ?.lastOrNull() ?: continue
                    map[detail.productId] = PlatformProduct(
                        id = detail.productId,
                        name = detail.name,
                        money = lastPhase.formattedPrice,
                        num = formatScaled(lastPhase.priceAmountMicros),
                        currency = lastPhase.priceCurrencyCode,
                        platformData = detail
                    )
                }
            }

        }
        EventDispatcher2.dispatch(tag, map, true)
    }

    /** Launches the purchase flow of product for the Charge call, which its purchase update answers. */
    fun launchPurchaseFlow(product: PlatformProduct, userId: String?) {
        val builder = BillingFlowParams.newBuilder()
        // Details from the product-details API use ProductDetailsParams. Anything else is reported
        // and passed on as SkuDetails from the fallback query.
        if (product.platformData is ProductDetails) {

            val details = product.platformData as ProductDetails
            val type = details.productType

            // A subscription needs an offer token, taken from its first offer, while a one-time
            // product needs none. When no list can be built, the Charge call is answered with
            // ChargeNotSupport and nothing is launched.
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
                EventDispatcher2.dispatchResult(SdkEvent.Charge.ordinal, 0, ResultText.ChargeNotSupport.ordinal)
                return
            }

            builder.setProductDetailsParamsList(pdList)

        } else {
            ErrorReporter.report(
                Exception(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            )

            val skuDetails = product.platformData
            builder.setSkuDetails(skuDetails as SkuDetails)
        }

        // In non-debuggable builds the uid is the pipeline uid or, failing that, the device id.
        var finalUid = if (!isDebuggable()) {
            SdkState.pipeline.uid ?: SdkState.settings.deviceId
        } else {
            StringDecoder.decode(byteArrayOf(), byteArrayOf())
        }
        // The account id is the MD5 of userId, or of an empty string when userId is null.
        val encodedId = md5String(userId ?: "")

        // The profile id joins user id, price text, scaled amount and uid with '^', for example
        // "u1^$0.99^…^d7". The purchase listener hands it to LineParts when the purchase comes
        // back.
        val params = builder
            .setIsOfferPersonalized(true)
            .setObfuscatedAccountId(encodedId)
            .setObfuscatedProfileId(
                "${(userId ?: "")}^${product.money}^${product.num}^${finalUid}"
            )
            .build()

                try {
                    val result = billingClient!!.launchBillingFlow(ActivityHolder.currentActivity!!, params)
                    // A Slot is queued only when the launch returns 0. Other codes and thrown
                    // errors answer the Charge call with ChargeTransactionFail at once.
                    if (result.responseCode == 0) {
                        val s = Slot(SdkEvent.Charge.ordinal)

                        pendingFlows.add(s)
                        // Fail the flow if no purchase update arrives in time
                        Delayer.postDelayedOnMain(10.seconds) {
                            // The timer and the purchase listener race on done, and only the
                            // winner reports. Removing the Slot here keeps a later purchase update
                            // from taking a flow that has already timed out.
                            if (s.done.compareAndSet(false, true)) {
                                Napier.d { StringDecoder.decode(byteArrayOf(), byteArrayOf()) }
                                pendingFlows.remove(s)
                                EventDispatcher2.dispatchResult(s.index, 0, ResultText.ChargeTransactionTimeout.ordinal)
                            }
                        }
                    } else {
                        ErrorReporter.report(
                            AdException(
                                StringDecoder.decode(byteArrayOf(), byteArrayOf()),
                                StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "${result.responseCode}"
                            )
                        )
                        EventDispatcher2.dispatchResult(SdkEvent.Charge.ordinal, 0, ResultText.ChargeTransactionFail.ordinal)
                    }
                } catch (e: Throwable) {
                    ErrorReporter.report(e)
                    EventDispatcher2.dispatchResult(SdkEvent.Charge.ordinal, 0, ResultText.ChargeTransactionFail.ordinal)
                }

    }

    fun openStoreUrl(productId: String?) {
        // The store URL is built from the app's package name, plus the URL-encoded product id when
        // one is given.
        var url = StringDecoder.decode(byteArrayOf(), byteArrayOf()) + ActivityHolder.currentActivity!!.packageName
        if (!productId.isNullOrEmpty()) {
            url += StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) + UrlCodec.urlEncode(productId)
        }
        // The intent is restricted to a single package and gets FLAG_ACTIVITY_NEW_TASK. A failure
        // such as having no activity to handle it is reported instead of thrown.
        try {
            val intent = Intent(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
            intent.data = Uri.parse(url)
            intent.setPackage(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ActivityHolder.currentActivity!!.startActivity(intent)
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    fun resetState(list: List<String>) {
    }

    fun release(tag: Int) {
    }

    /** Ids by the server's product type: 1 and 2 in-app, 3 subscription, unknown both. */
    private fun splitByKind(ids: List<String>): Pair<List<String>, List<String>> {
        val inapps = mutableListOf<String>()
        val subs = mutableListOf<String>()
        // For example, ids of types 1, 3 and 0 give in-app [first, third] and subscription
        // [second, third].
        ids.forEach { id ->
            when (store.getProductRepository().getProductType(id)) {
                1, 2 -> inapps.add(id)
                3 -> subs.add(id)
                else -> {
                    inapps.add(id)
                    subs.add(id)
                }
            }
        }
        return Pair(inapps, subs)
    }
}
