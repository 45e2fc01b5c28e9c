/*
 * Decides whether to suggest a lower or higher learning pace from a PaceInput. It first applies
 * gates for returning, the quiet period and minimum experience, then checks the last seven days of
 * PaceDay records and overall review accuracy. The lowering rules run before the raise rule, so a
 * pile-up or low accuracy wins over going easy. quietUntil computes the day a caller can pass back
 * as quietUntilDay.
 */
package xyz.velmelix.memo.training.learning.pacing

import xyz.velmelix.memo.training.learning.LearningPace

/**
 * Watches over the pacing and steps in only when there is cause.
 *
 * The gate first, then the rules, in priority order:
 * 1. Returning after a break – nothing.
 * 2. In quiet mode – nothing.
 * 3. Too little experience – no data, no judgement.
 * 4. Reviews piling up on consecutive days → suggest a lower pace.
 * 5. Accuracy low → suggest a lower pace.
 *    Rules 4 and 5 apply only when a lower pace exists.
 * 6. Going easy and accuracy high → a little faster.
 * 7. Otherwise nothing.
 */
object PaceAdvisor {

    /** The period taken into account: the last 7 days up to today inclusive. */
    const val WINDOW_DAYS = 7

    /** Minimum amount of learning days before any judgement. */
    const val MIN_TRAINING_DAYS = 7

    /** For how long the judgement days live as history - see `withDay`. */
    const val HISTORY_DAYS = 14

    /** Minimum amount of review answers for an assessment of accuracy. */
    const val MIN_REVIEW_ANSWERS = 50

    /** This many consecutive days with reviews left over count as piling up. */
    const val CARRIED_OVER_DAYS = 3

    /** Below this accuracy is low. */
    const val LOW_ACCURACY = 0.75

    /** Above this accuracy is high. */
    const val HIGH_ACCURACY = 0.90

    /** At least this many easy days in the window count as going easy. */
    const val EASY_DAYS = 5

    /** How long a dismissed suggestion remains quiet – see [quietUntil]. */
    const val QUIET_DAYS = 7

    fun advise(input: PaceInput): PaceAdvice? {
        if (input.returning) return null
        // The quiet day itself is excluded: with quietUntilDay 17, day 16 stays silent and day 17
        // may advise again.
        if (input.quietUntilDay != null && input.today < input.quietUntilDay) return null
        if (input.trainingDays < MIN_TRAINING_DAYS) return null
        if (input.reviewAnswers < MIN_REVIEW_ANSWERS) return null

        // With today 20, the window keeps days 14 to 20, which is seven days, and entries dated
        // after today are dropped.
        val window = input.days.filter { it.day > input.today - WINDOW_DAYS && it.day <= input.today }
        // reviewAnswers is at least MIN_REVIEW_ANSWERS here, so the division never sees zero.
        val accuracy = input.reviewCorrect.toDouble() / input.reviewAnswers.toDouble()
        val lower = input.pace.lower()

        if (lower != null) {
            if (carriedOverInARow(window)) {
                return PaceAdvice(lower, PaceReason.REVIEWS_PILE_UP)
            }
            if (accuracy < LOW_ACCURACY) {
                return PaceAdvice(lower, PaceReason.LOW_ACCURACY)
            }
        }
        val higher = input.pace.higher()
        // Easy days come from isEasy on each PaceDay in the window, and an accuracy of exactly
        // 0.90 does not count as high.
        if (higher != null && accuracy > HIGH_ACCURACY && window.count { it.isEasy } >= EASY_DAYS) {
            return PaceAdvice(higher, PaceReason.GOING_EASY)
        }
        return null
    }

    /**
     * Whether the latest days of the window are that many *consecutive* days
     * with reviews left over – a missed day breaks the run.
     */
    private fun carriedOverInARow(window: List<PaceDay>): Boolean {
        // Only the three latest recorded days matter, and with fewer than three in the window
        // there can be no run.
        val recent = window.sortedByDescending { it.day }.take(CARRIED_OVER_DAYS)
        if (recent.size < CARRIED_OVER_DAYS) return false
        // Days 20, 19 and 18 pass, but 20, 19 and 17 fail because the gap means a missed day.
        val allConsecutive = recent.zipWithNext().all { (newer, older) -> newer.day - older.day == 1L }
        // A day flagged returning breaks the pile-up even if reviews were left over.
        return allConsecutive && recent.all { it.reviewsLeft > 0 && !it.returning }
    }

    /**
     * Until when a suggestion stays mute: [QUIET_DAYS] after the later of the
     * dismissal and the last pace change, or null if there was neither.
     */
    fun quietUntil(dismissedDay: Long?, paceChangedDay: Long?): Long? =
        listOfNotNull(dismissedDay, paceChangedDay).maxOrNull()?.plus(QUIET_DAYS)
}

/*
 * Steps between paces, turns PaceDay lists into text and back, and keeps the rolling history.
 */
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
