package com.ads

import java.math.BigDecimal

/**
 * Formats a price value.
 * Converts the price from micros (millionths) by default to a decimal string with 2 decimal places.
 * 
 * Example: 12345678 -> "12.35"
 */
fun formatPrice(price: Long, unit: Int = 1_000_000): String {
    // For example, formatPrice(250, 100) gives "2.50".
    return BigDecimal.valueOf(price)
        .divide(BigDecimal.valueOf(unit.toLong()), 2, BigDecimal.ROUND_HALF_UP)
        .toString()
}
