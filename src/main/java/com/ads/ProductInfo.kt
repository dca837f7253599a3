package com.ads

/**
 * A product as Sdk.chargeProducts lists it.
 */
data class ProductInfo(val productId: String, val price: String, val title: String, val description: String)
