/*
 * Rounds doubles to one decimal for display; formatPoints reuses formatOneDecimal and then trims a
 * trailing .0 so that whole values print as integers.
 */
package xyz.velmelix.memo.core.text

import kotlin.math.round

/** Formats a double with exactly one decimal (`0.5666` → `"0.6"`, `3.0` → `"3.0"`). */
fun formatOneDecimal(value: Double): String {
    // Scaling by 10 before rounding keeps one decimal place. round breaks ties toward even, so
    // 0.25 gives 2.5, which rounds to 2.0, giving 0.2.
    val rounded = round(value * 10) / 10
    val text = rounded.toString()
    return if ('.' in text) text else "$text.0"
}

/** Like [formatOneDecimal] but drops a trailing `.0` (`3.0` → `"3"`, `0.6` → `"0.6"`). */
fun formatPoints(value: Double): String =
    formatOneDecimal(value).removeSuffix(".0")
