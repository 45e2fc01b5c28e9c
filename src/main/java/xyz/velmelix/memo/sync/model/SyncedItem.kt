/*
 * One item within a set, with a position, held as a sync record keyed by its id.
 */
package xyz.velmelix.memo.sync.model

data class SyncedItem(
    val id: String,
    val type: String,
    val front: String,
    val back: String,
    val example: String?,
    val tags: String?,
    val setId: String,
    val position: Long,
    val learnSoonAt: Long? = null,
    override val updatedAt: Long,
    override val deleted: Boolean,
    override val deviceId: String?,
) : SyncRecord {
    override val key: String get() = id
    override fun withDeviceId(deviceId: String): SyncedItem = copy(deviceId = deviceId)
}
