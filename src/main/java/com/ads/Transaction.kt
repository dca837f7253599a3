/*
 * Base for a transaction that keeps an atomic integer state and an atomic override token. setState
 * stores the state and, for states 2 and 3, builds the token. Subclasses supply the identity
 * fields, execute and toParams.
 */
package com.ads

import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

abstract class Transaction {
    private val state = atomic(0)
    private val token = atomic<String?>(null)

    abstract val productId: String
    abstract val orderId: String
    abstract val userId: String
    abstract val appId: String
    abstract val timestamp: Long
    abstract val defaultToken: String
    abstract fun execute()
    abstract fun toParams(products: ProductList): Map<String, Any>

    val tokenRef: AtomicRef<String?> get() = token

    val stateRef: AtomicInt get() = state

    /**
     * Example with hostName "h", defaultToken "d" and timestamp 5: state 2 gives "h^d", state 3
     * gives "h^d^5", and before either one this returns "d".
     */
    val tokenValue: String get() = token.value ?: defaultToken

    fun isLinked(): Boolean =
        state.value.let { it == 2 || it == 3 }

    open fun setState(state: Int) {
        // Other states leave the token as it was, so a token built for state 2 or 3 remains after
        // the state moves on.
        this.state.value = state

        if (state == 2) {
            this@Transaction.token.value = SdkState.hostName.value + "^" + defaultToken
        } else if (state == 3) {
            this@Transaction.token.value = SdkState.hostName.value + "^" + defaultToken + "^" + timestamp
        }
    }

    /**
     * By default any transaction counts as compatible; subclasses can narrow this.
     */
    open fun isCompatibleWith(tran: Transaction): Boolean = true
}
