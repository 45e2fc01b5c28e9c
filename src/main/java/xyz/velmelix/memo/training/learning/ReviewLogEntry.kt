package xyz.velmelix.memo.training.learning

/** One logged grading in the review history. */
data class ReviewLogEntry(
    val itemId: String,
    val timestampMillis: Long,
    val mode: TrainingMode,
    val grade: Grade,
    val stateBefore: LearningState,
    /** Days since the previous grading (null on the first ever). */
    val elapsedDays: Long?,
    val scoreDelta: Double,
    /** Measured answering latency. */
    val durationMillis: Long? = null,
    /** Hints requested while answering this card. */
    val hintsUsed: Int = 0,
)
