/*
 * Carries one named string setting as an immutable SyncRecord keyed by its name, and withDeviceId
 * copies it, changing only deviceId.
 */
package xyz.velmelix.memo.sync.model

data class SyncedSetting(
    val name: String,
    val value: String,
    override val updatedAt: Long,
    override val deleted: Boolean,
    override val deviceId: String?,
) : SyncRecord {
    override val key: String get() = name
    override fun withDeviceId(deviceId: String): SyncedSetting = copy(deviceId = deviceId)
}
