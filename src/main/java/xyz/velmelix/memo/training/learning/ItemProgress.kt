/*
 * Immutable per-item learning record. Its defaults give a fresh record: state NEW, zero score,
 * zero counts and no timestamps. An update means building a new instance, for example with copy.
 */
package xyz.velmelix.memo.training.learning

data class ItemProgress(
    val itemId: String,
    val state: LearningState = LearningState.NEW,
    val score: Double = 0.0,
    val memory: MemoryState? = null,
    val dueAtMillis: Long? = null,
    val lastReviewedAtMillis: Long? = null,
    val introducedAtMillis: Long? = null,
    val reviewCount: Int = 0,
    val lapses: Int = 0,
    val successDays: Int = 0,
    val lastSuccessDay: Long? = null,
    val lastAnswerWasRecallSuccess: Boolean = false,
)
