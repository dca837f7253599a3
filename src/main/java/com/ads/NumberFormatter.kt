/*
 * Renders micros divided by divisor with two decimals, rounding half up: 1234567 gives 1.23.
 */
package com.ads

import java.math.BigDecimal
import java.math.RoundingMode

fun formatScaled(micros: Long, divisor: Int = 1_000_000): String {
    val ratio = BigDecimal.valueOf(micros).divide(BigDecimal.valueOf(divisor.toLong()), 2, RoundingMode.HALF_UP)
    return ratio.toString()
}
