package xyz.velmelix.memo.training.learning

/** User-tunable behaviour of the typing questions. */
data class WritingSettings(
    /**
     * Punctuation is ignored by default. Turning this off makes it count
     * against the answer.
     */
    val ignorePunctuation: Boolean = true,
    /**
     * What asking for a hint costs, in mistakes.
     */
    val hintPenalty: Double = 2.0,
    /**
     * From this many mistakes on, the word counts as hard.
     */
    val hardMistakes: Int = 2,
)
