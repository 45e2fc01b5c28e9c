/*
 * Checks form text as an integer within a range, after trimming surrounding whitespace.
 */
package xyz.velmelix.memo.feature.settings.presentation

import kotlin.ranges.IntRange

/** true, если строка — целое число в диапазоне [range]. */
fun String.isIntIn(range: IntRange): Boolean = intIn(this, range) != null

/**
 * Null for blank, non-numeric, Int-overflowing or out-of-range text; " 5 " in 1..10 gives 5.
 */
private fun intIn(raw: String, range: IntRange): Int? =
    raw.trim().toIntOrNull()?.takeIf { it in range }
