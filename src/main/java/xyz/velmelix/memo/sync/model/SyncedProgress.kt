/*
 * Carries one item's review progress as an immutable SyncRecord keyed by itemId, alongside the
 * updatedAt, deleted and deviceId fields the interface requires.
 */
package xyz.velmelix.memo.sync.model

data class SyncedProgress(
    val itemId: String,
    val state: String,
    val score: Double,
    val stability: Double?,
    val difficulty: Double?,
    val dueAtMillis: Long?,
    val lastReviewedAtMillis: Long?,
    val introducedAtMillis: Long?,
    val reviewCount: Long,
    val lapses: Long,
    val successDays: Long,
    val lastSuccessDay: Long?,
    val lastRecallSuccess: Boolean,
    override val updatedAt: Long,
    override val deleted: Boolean,
    override val deviceId: String?,
) : SyncRecord {
    override val key: String get() = itemId
    /**
     * The data-class copy returns a new instance with only deviceId replaced, and the receiver
     * stays unchanged.
     */
    override fun withDeviceId(deviceId: String): SyncedProgress = copy(deviceId = deviceId)
}
