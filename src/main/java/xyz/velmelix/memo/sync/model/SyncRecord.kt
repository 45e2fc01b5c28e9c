/*
 * Shared contract for every synced entity, so mixed lists like SyncChanges.all() can hold them;
 * sealed keeps implementations within this module.
 */
package xyz.velmelix.memo.sync.model

/** A syncable row with its last-writer-wins metadata, across all synced entities. */
sealed interface SyncRecord {
    /** Key identifying the record in sync. */
    val key: String
    val updatedAt: Long
    val deleted: Boolean
    /** Author device, or null when none is set. */
    val deviceId: String?
    /** Returns a copy carrying [deviceId]. */
    fun withDeviceId(deviceId: String): SyncRecord
}
