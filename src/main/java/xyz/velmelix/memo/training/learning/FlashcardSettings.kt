package xyz.velmelix.memo.training.learning

/** Flashcard-mode knobs. */
data class FlashcardSettings(
    val knownPoints: Double = 1.0,
    val unknownPoints: Double = -1.0,
    /** Points deducted for revealing the answer. */
    val hintPenalty: Double = 1.0,
)
