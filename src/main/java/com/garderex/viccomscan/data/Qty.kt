package com.garderex.viccomscan.data

import java.math.BigDecimal

/** Обчислення кількостей (BigDecimal) для швидких дій сканера. */
object Qty {
    /** Число з комою або крапкою; null, якщо порожньо або не число. */
    fun parse(s: String?): BigDecimal? = try {
        // Comma becomes a dot, so "1,5" parses as 1.5. Blank input gives null, not zero.
        if (s == null || s.isBlank()) null else BigDecimal(s.trim().replace(',', '.'))
    } catch (e: NumberFormatException) {
        null
    }

    /** 12.0000 -> "12", 0.5 -> "0.5", 0.0 -> "0". */
    fun format(v: BigDecimal): String =
        if (v.signum() == 0) "0" else v.stripTrailingZeros().toPlainString()

    /** actualQty + delta, не менше нуля. null якщо current — не число. */
    fun plus(current: String?, delta: Long): String? {
        val base = if (current.isNullOrBlank()) BigDecimal.ZERO else parse(current) ?: return null
        // Result is clamped at zero. For example, current "2" with delta -5 gives "0".
        return format(base.add(BigDecimal(delta)).max(BigDecimal.ZERO))
    }
}
