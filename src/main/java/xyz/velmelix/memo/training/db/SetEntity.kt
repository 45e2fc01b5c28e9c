/*
 * Holds one named set as immutable values, compared by every field.
 */
package xyz.velmelix.memo.training.db

data class SetEntity(
    val id: String,
    val name: String,
    val createdAt: Long,
    val language: String?,
    val updatedAt: Long,
    val deleted: Long,
    val deviceId: String?,
    val dirty: Long,
)
