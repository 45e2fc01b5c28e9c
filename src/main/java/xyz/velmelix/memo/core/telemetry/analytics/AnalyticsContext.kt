package xyz.velmelix.memo.core.telemetry.analytics

import xyz.velmelix.memo.core.text.civilDate

/** Environment metadata attached to analytics events. */
data class AnalyticsContext(
    val installId: String,
    val platform: String,
    val build: Int,
    val os: String,
    val language: String,
    val installWeek: String,
)

/*
 * Builds two context labels: a short, sanitized OS label and the ISO week of a timestamp, worked
 * out with day arithmetic plus civilDate for the year.
 */
private const val DAY_MILLIS = 86_400_000L

/** `name-major`, lowercased and sanitized; [version] may be any OS version string, or blank. */
fun osLabel(name: String, version: String): String {
    // Only the major part is kept, so "14.2.1" gives "14", and a blank version leaves just the
    // name.
    val major = version.trim().substringBefore('.').filter { it.isLetterOrDigit() }
    val label = if (major.isEmpty()) name else "$name-$major"
    // Characters outside the allowed set are dropped, and the label is cut to 16 characters.
    return label.lowercase().filter { it.isLetterOrDigit() || it == '-' || it == '.' || it == '_' }.take(16)
}

/**
 * The ISO-8601 week (`yyyy-Www`) containing [epochMillis] — Monday-based, week 1 holds the first
 * Thursday. Proleptic-Gregorian, so it needs no month tables.
 */
fun isoWeek(epochMillis: Long): String {
    val day = epochMillis.floorDiv(DAY_MILLIS)
    val weekday = (day + 3).mod(7L) + 1L                        // Mon = 1 .. Sun = 7
    // Epoch day 0 gives weekday 4 and thursday 0, and the ISO year is the calendar year of that
    // Thursday.
    val thursday = day - weekday + 4                            // Thursday in the same ISO week
    val year = civilDate(thursday * DAY_MILLIS).year
    val week = (thursday - epochDayOfJanuaryFirst(year)) / 7 + 1
    return "$year-W${week.toString().padStart(2, '0')}"
}

/** Days since the 1970-01-01 epoch of January 1st of [year] (proleptic Gregorian). */
private fun epochDayOfJanuaryFirst(year: Int): Long {
    val y = year.toLong() - 1
    val era = y.floorDiv(400L)
    val yoe = y - era * 400
    val doy = 306L                                   // day-of-year, March 1 .. January 1 is +306
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // For 1970 this yields 0, so isoWeek(0) gives "1970-W01".
    return era * 146_097 + doe - 719_468
}
