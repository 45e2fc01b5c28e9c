/*
 * Maps exact counts, durations and ratios to fixed range labels, so each result is the first range
 * whose threshold the value meets.
 */
package xyz.velmelix.memo.core.telemetry.analytics

/**
 * Shared bucket helpers for telemetry-shaped numeric properties. Buckets are coarse, stable ranges,
 * not exact values.
 */
object AnalyticsBuckets {

    /** Deck size — `1-5`, `6-10`, …, `51+`. */
    fun cards(count: Int): String = when {
        // Only upper bounds are checked, so zero and negative counts also land in "1-5".
        count <= 5 -> "1-5"
        count <= 10 -> "6-10"
        count <= 20 -> "11-20"
        count <= 50 -> "21-50"
        else -> "51+"
    }

    /** Batch size — `1`, `2-5`, `6-20`, `21-100`, `101-500`, `501+`. */
    fun size(count: Int): String = when {
        // Sizes of zero or below also report as "1".
        count <= 1 -> "1"
        count <= 5 -> "2-5"
        count <= 20 -> "6-20"
        count <= 100 -> "21-100"
        count <= 500 -> "101-500"
        else -> "501+"
    }

    /** Active duration in milliseconds, bucketed in minutes. */
    fun duration(millis: Long): String {
        // Floating division keeps the fraction, so 90_000 ms is 1.5 minutes and falls in "1-2m".
        val minutes = millis / 60_000.0
        return when {
            minutes < 1 -> "0-1m"
            minutes < 2 -> "1-2m"
            minutes < 5 -> "2-5m"
            minutes < 10 -> "5-10m"
            minutes < 20 -> "10-20m"
            else -> "20m+"
        }
    }

    /** Percent-correct (0..1) — `0-49`, `50-69`, `70-79`, `80-89`, `90-99`, `100`. */
    fun correct(ratio: Double): String {
        // The ratio is clamped and then truncated, so 0.999 gives 99 and reports "90-99", and only
        // a ratio of 1 or above reports "100".
        val percent = (ratio.coerceIn(0.0, 1.0) * 100).toInt()
        return when {
            percent >= 100 -> "100"
            percent >= 90 -> "90-99"
            percent >= 80 -> "80-89"
            percent >= 70 -> "70-79"
            percent >= 50 -> "50-69"
            else -> "0-49"
        }
    }
}
