/*
 * Calendar dates from epoch milliseconds. Days are counted in UTC, as the learning engine counts
 * them (training/learning/LearningModel.kt: epochDay), so a due day and its date always agree.
 */
package xyz.velmelix.memo.core.text

import java.time.LocalDate
import xyz.velmelix.memo.training.learning.epochDay

/** A calendar date; [month] runs from 1 to 12. */
data class CivilDate(val year: Int, val month: Int, val day: Int)

/** The UTC calendar date [millis] falls on (the inverse of update/domain epochDayOf). */
fun civilDate(millis: Long): CivilDate =
    LocalDate.ofEpochDay(epochDay(millis)).let { CivilDate(it.year, it.monthValue, it.dayOfMonth) }

@JvmName("civilDateOf")
fun Long.civilDate(): CivilDate = civilDate(this)

/** Whole UTC days from [fromMillis] to [toMillis]; negative when [toMillis] is earlier. */
fun daysBetween(fromMillis: Long, toMillis: Long): Long = epochDay(toMillis) - epochDay(fromMillis)
