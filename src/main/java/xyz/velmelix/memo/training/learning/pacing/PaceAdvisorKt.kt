/*
 * Steps between paces, turns PaceDay lists into text and back, and keeps the rolling history.
 */
@file:JvmName("PaceAdvisorKt")

package xyz.velmelix.memo.training.learning.pacing

import xyz.velmelix.memo.training.learning.LearningPace

/**
 * Neighbouring paces follow enum declaration order, and the two ends return null, which
 * PaceAdvisor treats as no step possible.
 */
fun LearningPace.lower(): LearningPace? = LearningPace.entries.getOrNull(ordinal - 1)
fun LearningPace.higher(): LearningPace? = LearningPace.entries.getOrNull(ordinal + 1)
/**
 * Each day becomes day:reviewsLeft:flags, with each flag written as 1 or 0, and the days are
 * joined by ';' in day order.
 */
fun encodePaceDays(days: List<PaceDay>): String =
    days.sortedBy { it.day }.joinToString(";") { it.run { listOf(day, reviewsLeft, newWordsRanOut.bit(), returning.bit(), beyondCap.bit()).joinToString(":") } }

/**
 * Entries without a numeric day are skipped, including the one a null or empty string yields, and
 * missing fields default to 0 or false.
 */
fun decodePaceDays(raw: String?): List<PaceDay> = (raw ?: "").split(';').mapNotNull { entry ->
    val parts = entry.split(':')
    val day = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
    PaceDay(
        day = day,
        reviewsLeft = parts.getOrNull(1)?.toIntOrNull() ?: 0,
        newWordsRanOut = parts.getOrNull(2) == "1",
        returning = parts.getOrNull(3) == "1",
        beyondCap = parts.getOrNull(4) == "1",
    )
}

/**
 * Adds or replaces the entry for the day of [day]. Only the most recent
 * HISTORY_DAYS days are kept, sorted by day.
 */
fun List<PaceDay>.withDay(day: PaceDay): List<PaceDay> =
    (filterNot { it.day == day.day } + day)
        .filter { it.day > day.day - PaceAdvisor.HISTORY_DAYS }
        .sortedBy { it.day }

private fun Boolean.bit(): String = if (this) "1" else "0"
