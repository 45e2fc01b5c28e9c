/*
 * Carries one set as an immutable SyncRecord keyed by its id, and withDeviceId returns a copy that
 * differs only in deviceId.
 */
package xyz.velmelix.memo.sync.model

data class SyncedSet(
    val id: String,
    val name: String,
    val createdAtMillis: Long,
    val language: String?,
    override val updatedAt: Long,
    override val deleted: Boolean,
    override val deviceId: String?,
) : SyncRecord {
    override val key: String get() = id
    override fun withDeviceId(deviceId: String): SyncedSet = copy(deviceId = deviceId)
}
