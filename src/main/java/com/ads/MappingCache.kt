/*
 * Caches per-product counts and name/order pairs on top of MmkvStore. Counts load lazily from JSON
 * at Labels.countsKey on first use, and updateCounts writes a snapshot on Scheduler2's pool only
 * when some entry changed. Pairs are read through memory first, then from a stored caret-joined
 * string, and only well-formed results are cached.
 */
package com.ads

import kotlinx.serialization.json.JsonPrimitive

class MappingCache {
    private val counts: MutableMap<String, Int> by lazy(CountsLoader)
    private val pairs = mutableMapOf<String, Pair<String, String>>()

    fun findCount(productId: String): Int? {
        return counts[productId]
    }

    /**
     * A value of 0 matches every entry: on {a=1, b=2}, 0 gives [a, b] and 2 gives [b].
     */
    fun keysWithValue(value: Int): List<String> =
        counts.entries.filter { value == 0 || it.value == value }.map { it.key }

    fun setCount(productId: String, count: Int) {
        // Changes memory only; nothing is written to storage here.
        counts[productId] = count
    }

    fun loadPair(productId: String): Pair<String, String>? {
        return pairs[productId] ?: run {
            val raw = MmkvStore.prefs().getString(Labels.key(productId)) ?: return null
            // Limit 2 splits at the first caret only, so "x^y^z" becomes x and y^z.
            val parts = raw.split('^', limit = 2)
            // Malformed values are not cached, so the next call reads storage again.
            if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) null
            else Pair(parts[0], parts[1]).also { pairs[productId] = it }
        }
    }

    fun savePair(value: EventPayload) {
        pairs[value.productId] = Pair(value.productName, value.orderId)
        MmkvStore.prefs().putString2(Labels.key(value.productId), "${value.productName}^${value.orderId}")
    }

    fun updateCounts(map: Map<String, Int>) {
        var changed = false
        for ((k, v) in map) {
            val current = counts[k]
            if (current == null || current != v) {
                counts[k] = v
                changed = true
            }
        }
        if (changed) {
            // The copy is taken so the background write sees this state rather than later
            // mutations.
            val snapshot = counts.toMap()
            Scheduler2.postToPool {
                val prefs = MmkvStore.prefs()
                prefs.putString2(_configN(byteArrayOf(), byteArrayOf()), JsonHelpers.toJsonElement(snapshot).toString())
            }
        }
    }

    private object CountsLoader : () -> MutableMap<String, Int> {
        override fun invoke(): MutableMap<String, Int> {
            val prefs = MmkvStore.prefs()
            val raw = prefs.getString(Labels.countsKey)
            val out = mutableMapOf<String, Int>()
            if (!raw.isNullOrEmpty()) {
                val map = JsonParser.parseJson(raw)
                if (map != null) {
                    for ((k, v) in map) {
                        if (v is JsonPrimitive) {
                            val num = JsonHelpers.toLong(v)
                            // Entries that are not numbers are dropped, and toInt keeps only the
                            // low 32 bits.
                            if (num != null) out[k] = num.toInt()
                        }
                    }
                }
            }
            return out
        }
    }

    companion object {
        const val TYPE_ONE = 1
        const val TYPE_TWO = 2
        const val TYPE_THREE = 3
    }
}
