/*
 * Immutable record for one item row: its text fields, owning set id, ordering position, timestamp
 * and flag fields stored as Long.
 */
package xyz.velmelix.memo.training.db

data class ItemEntity(
    val id: String,
    val type: String,
    val front: String,
    val back: String,
    val example: String?,
    val tags: String?,
    val setId: String,
    val position: Long,
    val learnSoonAt: Long?,
    val updatedAt: Long,
    val deleted: Long,
    val deviceId: String?,
    val dirty: Long,
)
