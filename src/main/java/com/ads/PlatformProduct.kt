/*
 * Holds a product's id, name, money, num and currency strings plus a platform object.
 */
package com.ads

data class PlatformProduct (
    val id: String,
    val name: String,
    val money: String,
    val num:String,
    val currency: String,
    val platformData: Any
)
