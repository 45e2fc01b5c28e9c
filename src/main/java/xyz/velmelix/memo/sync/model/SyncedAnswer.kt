/*
 * One answer recorded against an item, held as a sync record keyed by its own id.
 */
package xyz.velmelix.memo.sync.model

data class SyncedAnswer(
    val id: String,
    val itemId: String,
    val timestampMillis: Long,
    val mode: String,
    val grade: String,
    val stateBefore: String,
    val elapsedDays: Long?,
    val scoreDelta: Double,
    val durationMillis: Long?,
    val hints: Long,
    override val updatedAt: Long,
    override val deleted: Boolean,
    override val deviceId: String?,
) : SyncRecord {
    override val key: String get() = id
    /**
     * Returns a copy with only deviceId replaced; updatedAt and deleted stay as they were.
     */
    override fun withDeviceId(deviceId: String): SyncedAnswer = copy(deviceId = deviceId)
}
