/*
 * Carries one review of an item as immutable values; being a data class, it compares by all
 * fields.
 */
package xyz.velmelix.memo.training.db

data class ReviewLogEntity(
    val id: String,
    val itemId: String,
    val timestamp: Long,
    val mode: String,
    val grade: String,
    val stateBefore: String,
    val elapsedDays: Long?,
    val scoreDelta: Double,
    val duration: Long?,
    val hints: Long,
    val updatedAt: Long,
    val deleted: Long,
    val deviceId: String?,
    val dirty: Long,
)
