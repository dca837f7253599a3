package com.ads

/**
 * A charge request: the product, and an extra value handed back with the result.
 */
data class ChargeOptions(val productId: String, val ext: String? = null)
