/*
 * Immutable record of one item's review progress, keyed by itemId: state, score, optional
 * scheduling values, review and lapse counters, plus update, deletion and device fields.
 */
package xyz.velmelix.memo.training.db

data class ItemProgressEntity(
    val itemId: String,
    val state: String,
    val score: Double,
    val stability: Double?,
    val difficulty: Double?,
    val dueAt: Long?,
    val lastReviewedAt: Long?,
    val introducedAt: Long?,
    val reviewCount: Long,
    val lapses: Long,
    val successDays: Long,
    val lastSuccessDay: Long?,
    val lastRecallSuccess: Long,
    val updatedAt: Long,
    val deleted: Long,
    val deviceId: String?,
    val dirty: Long,
)
