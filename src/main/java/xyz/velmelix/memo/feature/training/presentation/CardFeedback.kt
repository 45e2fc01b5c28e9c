package xyz.velmelix.memo.feature.training.presentation

/**
 * Feedback after submitting an answer.
 *
 * @param skipped the answer was skipped.
 * @param willReturn the card is scheduled to come back.
 */
data class CardFeedback(
    val correct: Boolean,
    val points: Double,
    val wrongLetters: Int,
    val hintsUsed: Int,
    val skipped: Boolean,
    val expected: String,
    val alsoAccepted: List<String>,
    val willReturn: Boolean,
    /** The card is mastered. */
    val mastered: Boolean,
    /** The card moves on automatically. */
    val autoAdvance: Boolean = false,
    /** The answer was built from palette tokens rather than typed freely. */
    val tiles: Boolean = false,
    /** Whether the expected answer is shown in the feedback. */
    val showExpected: Boolean = false,
)
