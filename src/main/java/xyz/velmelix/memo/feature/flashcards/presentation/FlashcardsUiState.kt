/*
 * Holds one immutable snapshot of the flashcard session screen: the current and queued card, flip
 * and hint flags, counters and scores, with total, progress and swipes computed from the counters
 * rather than stored.
 */
package xyz.velmelix.memo.feature.flashcards.presentation

data class FlashcardsUiState(
    val card: FlashcardUi? = null,
    /** The card after [card] in the queue. */
    val next: NextCardUi? = null,
    val flipped: Boolean = false,
    val hinted: Boolean = false,
    val done: Int = 0,
    val remaining: Int = 0,
    val rememberedSwipes: Int = 0,
    val forgottenSwipes: Int = 0,
    val hints: Int = 0,
    val points: Double = 0.0,
    val hintPenalty: Double = 0.0,
    val knownPoints: Double = 0.0,
    val unknownPoints: Double = 0.0,
    val missed: List<String> = emptyList(),
    val finished: Boolean = false,
    val message: FlashcardMessage? = null,
    val canUndo: Boolean = false,
    val sessionSpeech: List<String> = emptyList(),
) {
    val total: Int get() = done + remaining
    /**
     * Gives the fraction done, so 3 done and 1 remaining gives 0.75; an empty session gives 0
     * rather than dividing by zero.
     */
    val progress: Float get() = if (total == 0) 0f else done.toFloat() / total
    /**
     * Hints are counted separately and are not added here.
     */
    val swipes: Int get() = rememberedSwipes + forgottenSwipes

    /** Points for a remembered card, less the hint penalty when a hint was used. */
    val rememberPoints: Double get() = if (hinted) knownPoints - hintPenalty else knownPoints
}
