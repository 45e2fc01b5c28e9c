/*
 * One inbox entry tied to a set, held as a sync record keyed by its id.
 */
package xyz.velmelix.memo.sync.model

data class SyncedInboxEntry(
    val id: String,
    val setId: String,
    val front: String,
    val example: String?,
    val source: String?,
    val createdAtMillis: Long,
    override val updatedAt: Long,
    override val deleted: Boolean,
    override val deviceId: String?,
) : SyncRecord {
    override val key: String get() = id
    /**
     * Copies the entry, changing only deviceId.
     */
    override fun withDeviceId(deviceId: String): SyncedInboxEntry = copy(deviceId = deviceId)
}
