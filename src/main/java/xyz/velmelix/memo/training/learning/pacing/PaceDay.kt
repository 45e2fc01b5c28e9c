package xyz.velmelix.memo.training.learning.pacing

/**
 * One day's summary: which day, how many reviews were left, whether new
 * words ran out, whether it was a catch-up day, and whether the day's cap
 * held words back ([beyondCap]).
 */
data class PaceDay(
    val day: Long,
    val reviewsLeft: Int,
    val newWordsRanOut: Boolean,
    val returning: Boolean = false,
    val beyondCap: Boolean = false,
) {
    /**
     * The queue emptied and new words ran out, on a day that was neither a
     * catch-up day nor one where the cap held words back.
     */
    val isEasy get() =
        reviewsLeft == 0 && newWordsRanOut && !returning && !beyondCap
}
