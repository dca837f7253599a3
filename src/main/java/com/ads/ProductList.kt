/*
 * Keeps a mapping from product id to type, plus localized price data for each product. Both are
 * held in memory maps backed by the MMKV key-value store. Types are parsed once, from a cached
 * JSON object, on first access. They can then be changed in memory, and mergeProductTypes writes
 * the whole map back on a pool thread when any entry changed. Each locale entry is stored as one
 * string, with the amount and the currency joined by '^'.
 */
package com.ads

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

class ProductList {

    val localeCache = mutableMapOf<String, Pair<String, String>>()

    companion object {
        const val TYPE_ONE = 1
        const val TYPE_TWO = 2
        const val TYPE_THREE = 3
    }

    val productTypes by lazy {
        val map = mutableMapOf<String, Int>()
        val typeSettings = MmkvStore.getInstance()!!.getString(CacheKeys.productTypes)
        if (!typeSettings.isNullOrEmpty()) {
            // Entries whose value is not an integer JSON primitive are skipped; {"a":1,"b":"x"}
            // yields only a=1.
            JsonUtils.asJsonObject(typeSettings)?.forEach { (k, v) ->
                val type = (v as? JsonPrimitive)?.longOrNull
                if (type != null) {
                    map[k] = type.toInt()
                }
            }
        }
        map
    }

    fun getProductType(id: String): Int? {
        return productTypes[id]
    }

    fun getIdsOfType(productType: Int): List<String> {
        return buildList {
            productTypes.forEach { (id, type) ->
                if (productType == 0 || type == productType) {
                    add(id)
                }
            }
        }
    }

    fun putProductType(id: String, productType: Int) {
        // Changes memory only. A later mergeProductTypes with the same value sees no change and
        // does not persist it.
        productTypes[id] = productType
    }

    fun loadLocale(id: String): Pair<String, String>? {
        localeCache[id]?.let {
            return it
        }
        val cached = MmkvStore.getInstance()!!.getString(CacheKeys.productLocaleKey(id))
        if (!cached.isNullOrEmpty()) {
            // With limit = 2, any later '^' stays in the currency part; "9.99^USD" gives ("9.99",
            // "USD").
            val parts = cached.split('^', limit = 2)
            if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                val result = Pair(parts[0], parts[1])
                localeCache[id] = result
                return result
            }
        }
        return null
    }

    fun saveLocale(locale: PlatformProduct) {
        localeCache[locale.id] =
            Pair(locale.num, locale.currency)
        MmkvStore.getInstance()!!.putString(
            CacheKeys.productLocaleKey(locale.id),
            "${locale.num}^${locale.currency}"
        )
    }

    fun mergeProductTypes(map: Map<String, Int>) {
        var changed = false
        map.forEach {
            val old = productTypes[it.key]
            if (old != it.value) {
                productTypes[it.key] = it.value
                changed = true
            }
        }
        if (changed) {
            // The map is copied before posting, so the background write sees a fixed snapshot.
            val snapshot = productTypes.toMap()
            Delayer.postToPool {
                MmkvStore.getInstance()!!.putString(CacheKeys.productTypes, toJsonElement(snapshot).toString())
            }
        }
    }

}
