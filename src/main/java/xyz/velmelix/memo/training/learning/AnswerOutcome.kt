package xyz.velmelix.memo.training.learning

/**
 * Bundles everything a single answer produces: the new progress state to persist, the log entry
 * for the review history, and convenience flags. [progress] already reflects this answer.
 */
data class AnswerOutcome(
    val progress: ItemProgress,
    val log: ReviewLogEntry,
    /** True if this answer mastered the item. */
    val mastered: Boolean,
    /** True if this answer was a lapse. */
    val lapsed: Boolean,
)
