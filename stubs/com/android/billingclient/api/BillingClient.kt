/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), with only the members the SDK calls. It is no
 * store and takes no payment. It answers unpaid: product details come from its catalogue (PlayCatalogue, beside it),
 * a purchase flow ends with USER_CANCELED and no purchase, and it holds no purchases except those a test's own call
 * adds (BillingClient.addTestPurchase). Acknowledge and consume act on the purchases it holds. Listeners are called
 * on the main thread, as the library does.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, details: MutableList<ProductDetails>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(result: BillingResult, details: MutableList<SkuDetails>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(l: PurchasesUpdatedListener) = apply { listener = l }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    /**
     * Always reports setup OK on the next main-looper turn. The library binds to the Play service,
     * and that can fail or disconnect.
     */
    fun startConnection(l: BillingClientStateListener) = post { l.onBillingSetupFinished(ok) }

    /** Details of the catalogue's products among those asked, each of the product type it was asked as. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, l: ProductDetailsResponseListener) {
        val found = params.products.mapNotNull { p -> PlayCatalogue.find(p.productId)?.let { ProductDetails(it, p.productType) } }
        post { l.onProductDetailsResponse(ok, found.toMutableList()) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, l: SkuDetailsResponseListener) {
        val found = params.skus.mapNotNull { id -> PlayCatalogue.find(id)?.let { SkuDetails(it) } }
        post { l.onSkuDetailsResponse(ok, found.toMutableList()) }
    }

    /** The purchases held and not consumed; the catalogue has one product type, so any type asked gets them all. */
    fun queryPurchasesAsync(params: QueryPurchasesParams, l: PurchasesResponseListener) {
        val held = purchases.toMutableList()
        post { l.onQueryPurchasesResponse(ok, held) }
    }

    /** Shows no payment sheet: an owned product answers ITEM_ALREADY_OWNED, any other flow ends unpaid. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val id = params.productId ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "no product")
        if (PlayCatalogue.find(id) == null) return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "unknown product $id")
        val code = if (purchases.any { it.products.contains(id) }) BillingResponseCode.ITEM_ALREADY_OWNED
        else BillingResponseCode.USER_CANCELED
        post { listener?.onPurchasesUpdated(BillingResult(code, "no payment taken"), null) }
        return ok
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {
        val p = held(params.purchaseToken)
        if (p != null && p.purchaseState == Purchase.PurchaseState.PURCHASED) p.isAcknowledged = true
        post { l.onAcknowledgePurchaseResponse(if (p?.isAcknowledged == true) ok else notOwned) }
    }

    fun consumeAsync(params: ConsumeParams, l: ConsumeResponseListener) {
        val p = held(params.purchaseToken)?.takeIf { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        p?.let { purchases.remove(it) }
        post { l.onConsumeResponse(if (p != null) ok else notOwned, params.purchaseToken) }
    }

    companion object {
        private val ok = BillingResult(BillingResponseCode.OK)
        private val notOwned = BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "no such purchase")
        /**
         * Kept in the companion object, so every client and every test in the same JVM share them
         * until clearTestPurchases. The library asks Google Play for the signed-in account's
         * purchases.
         */
        private val purchases = CopyOnWriteArrayList<Purchase>()
        private val orders = AtomicInteger()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** The purchase held under this token, if any (what the store says it sold). */
        @JvmStatic
        fun held(purchaseToken: String?): Purchase? = purchases.firstOrNull { it.purchaseToken == purchaseToken }

        /** Tests only: the account owns a purchase of productId, paid or (pending = true) still awaiting payment. */
        @JvmStatic
        fun addTestPurchase(productId: String, pending: Boolean): Purchase {
            val n = orders.incrementAndGet()
            val p = Purchase(listOf(productId), "GPA.0000-$n", "token-$n-${System.nanoTime()}",
                if (pending) Purchase.PurchaseState.PENDING else Purchase.PurchaseState.PURCHASED)
            purchases.add(p)
            return p
        }

        /** Tests only: the account holds no purchase. */
        @JvmStatic
        fun clearTestPurchases() = purchases.clear()

        private fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}

class QueryProductDetailsParams private constructor(val products: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(v: String) = apply { id = v }
            fun setProductType(v: String) = apply { type = v }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list: List<Product> = emptyList()
        fun setProductList(v: List<Product>) = apply { list = v }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skus: List<String>) {
    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        fun setType(v: String) = this
        fun setSkusList(v: List<String>) = apply { skus = v }
        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(v: String) = apply { type = v }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productId: String?) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            fun setProductDetails(v: ProductDetails) = apply { details = v }
            fun setOfferToken(v: String) = this
            fun build() = ProductDetailsParams(details)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productId: String? = null
        fun setProductDetailsParamsList(v: List<ProductDetailsParams>) = apply { productId = v.firstOrNull()?.productDetails?.productId }
        fun setSkuDetails(v: SkuDetails) = apply { productId = v.sku }
        fun setIsOfferPersonalized(v: Boolean) = this
        fun setObfuscatedAccountId(v: String) = this
        fun setObfuscatedProfileId(v: String) = this
        fun build() = BillingFlowParams(productId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(v: String) = apply { token = v }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(v: String) = apply { token = v }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** A catalogue product as the store describes it, under the product type it was asked for. */
class ProductDetails internal constructor(product: PlayCatalogue.Product, val productType: String) {
    val productId = product.id
    val name = product.title
    /**
     * Filled in for any product type asked, subscriptions included. The library gives one-time
     * offer details only for one-time products.
     */
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = OneTimePurchaseOfferDetails(product)
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = null

    class OneTimePurchaseOfferDetails internal constructor(product: PlayCatalogue.Product) {
        val formattedPrice = product.formattedPrice
        val priceAmountMicros = product.priceMicros
        val priceCurrencyCode = product.currency
    }

    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
}

class SkuDetails internal constructor(product: PlayCatalogue.Product) {
    val sku = product.id
    val title = product.title
    /**
     * Holds the regular formatted price. The library's introductoryPrice is an introductory
     * offer's price, and is empty when there is none.
     */
    val introductoryPrice = product.formattedPrice
    val priceAmountMicros = product.priceMicros
    val priceCurrencyCode = product.currency
}

class Purchase internal constructor(
    val products: List<String>,
    val orderId: String,
    val purchaseToken: String,
    val purchaseState: Int,
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    /**
     * A fixed text. The library gives a signature that can be checked against the purchase's JSON.
     */
    val signature = "unsigned"
    val purchaseTime = System.currentTimeMillis()
    var isAcknowledged = false
        internal set
    val accountIdentifiers: AccountIdentifiers? = null

    class AccountIdentifiers(val obfuscatedProfileId: String?)
}
