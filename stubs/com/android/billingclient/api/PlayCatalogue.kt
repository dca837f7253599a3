/*
 * Part of the Play Billing stand-in (see BillingClient.kt): the catalogue of in-app products that it describes, the
 * game's product ids with its own prices (in euros, so they are told apart from the game's built-in defaults).
 * Consumable products can be bought again once consumed; the others are owned for good.
 */
package com.android.billingclient.api

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object PlayCatalogue {

    class Product(val id: String, val title: String, val priceMicros: Long, val consumable: Boolean) {
        val currency = "EUR"
        val formattedPrice: String = NumberFormat.getCurrencyInstance(Locale.US)
            .apply { this.currency = Currency.getInstance("EUR") }.format(priceMicros / 1e6)
    }

    // id, title, price in cents, consumable
    private val rows = """
        no_ads|Remove ads|1499|0
        deluxe_pack_train|Deluxe pack|1499|0
        starter_pack_train|Starter pack|199|0
        mega_pack_train|Mega pack|1499|0
        speed_pack_train|Speed pack|499|0
        engine_pack_train|Engine pack|1299|0
        engine_pack_1_train|Engine pack I|999|0
        super_pack_train|Super pack|699|0
        trainee_pack_train|Trainee pack|399|0
        no_ads_new_train|No ads|999|0
        car_pack_train|Car pack|499|0
        attendant_pack_train|Attendant pack|499|0
        storage_train|Cloud storage|99|0
        diamond_4_train|Diamonds 4|99|1
        diamond_5_train|Diamonds 5|299|1
        diamond_6_train|Diamonds 6|499|1
        diamond_7_train|Diamonds 7|999|1
        diamond_8_train|Diamonds 8|1499|1
        diamond_9_train|Diamonds 9|2699|1
        engine_1_train|Engine 1|99|1
        engine_2_train|Engine 2|99|1
        engine_3_train|Engine 3|99|1
        engine_4_train|Engine 4|99|1
        engine_5_train|Engine 5|99|1
        engine_6_train|Engine 6|99|1
        engine_7_train|Engine 7|99|1
        engine_8_train|Engine 8|99|1
    """.trimIndent().lines().map { it.split('|') }
        .map { Product(it[0], it[1], it[2].toLong() * 10_000, it[3] == "1") }

    @JvmStatic
    val products: List<Product> get() = rows

    @JvmStatic
    fun find(id: String?): Product? = rows.firstOrNull { it.id == id }
}
