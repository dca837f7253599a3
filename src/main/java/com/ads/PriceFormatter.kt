package com.ads

/**
 * Formats a price value.
 * Converts the price from micros (millionths) by default to a decimal string with 2 decimal places.
 * 
 * Example: 12345678 -> "12.35"
 */
fun formatPrice(price: Long, unit: Int = 1_000_000): String {
    // For example, formatPrice(250, 100) gives "2.50".
    return formatScaled(price, unit)
}
