package com.ads

import java.math.BigDecimal
import java.math.RoundingMode

fun formatScaled(micros: Long, divisor: Int = 1_000_000): String {
    val ratio = micros.toDouble() / divisor
    return BigDecimal(ratio).setScale(2, RoundingMode.HALF_UP).toString()
}
