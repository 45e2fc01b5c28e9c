/*
 * Calendar dates from epoch milliseconds. Days are counted in UTC, as the learning engine counts
 * them (training/learning/LearningModel.kt: epochDay), so a due day and its date always agree.
 */
package xyz.velmelix.memo.core.text

import xyz.velmelix.memo.training.learning.epochDay

/** A calendar date; [month] runs from 1 to 12. */
data class CivilDate(val year: Int, val month: Int, val day: Int)

/** The UTC calendar date [millis] falls on (the inverse of update/domain epochDayOf). */
fun civilDate(millis: Long): CivilDate {
    // Days counted from 0000-03-01, so the leap day ends each 400-year era's years.
    val z = epochDay(millis) + 719468
    val era = z.floorDiv(146097L)
    val doe = z - era * 146097
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val day = (doy - (153 * mp + 2) / 5 + 1).toInt()
    val month = (if (mp < 10) mp + 3 else mp - 9).toInt()
    val year = (yoe + era * 400 + if (month <= 2) 1 else 0).toInt()
    return CivilDate(year, month, day)
}

@JvmName("civilDateOf")
fun Long.civilDate(): CivilDate = civilDate(this)

/** Whole UTC days from [fromMillis] to [toMillis]; negative when [toMillis] is earlier. */
fun daysBetween(fromMillis: Long, toMillis: Long): Long = epochDay(toMillis) - epochDay(fromMillis)
