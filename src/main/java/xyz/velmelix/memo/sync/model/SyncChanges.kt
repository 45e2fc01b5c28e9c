/*
 * Bundles the six kinds of synced rows into one value that can be sized, flattened into
 * SyncRecord, or given a default author. Every list defaults to empty, so callers name only the
 * entities they carry.
 */
package xyz.velmelix.memo.sync.model

/**
 * The synced rows to apply or push, grouped by entity. [answers] carry the review-log
 * history.
 */
data class SyncChanges(
    val sets: List<SyncedSet> = emptyList(),
    val items: List<SyncedItem> = emptyList(),
    val progress: List<SyncedProgress> = emptyList(),
    val answers: List<SyncedAnswer> = emptyList(),
    val inbox: List<SyncedInboxEntry> = emptyList(),
    val settings: List<SyncedSetting> = emptyList(),
) {
    /**
     * Sums the same six lists that all() concatenates, so it equals all().size.
     */
    val size: Int get() = sets.size + items.size + inbox.size + progress.size + answers.size + settings.size

    val isEmpty: Boolean get() = size == 0

    /**
     * Order is sets, items, inbox, progress, answers, settings, which differs from the
     * constructor's field order.
     */
    fun all(): List<SyncRecord> = sets + items + inbox + progress + answers + settings

    /**
     * Stamps records that carry a null device id with [deviceId]; records that already have
     * one are kept as they are.
     */
    fun withDefaultAuthor(deviceId: String): SyncChanges = SyncChanges(
        sets = sets.map { if (it.deviceId == null) it.copy(deviceId = deviceId) else it },
        items = items.map { if (it.deviceId == null) it.copy(deviceId = deviceId) else it },
        progress = progress.map { if (it.deviceId == null) it.copy(deviceId = deviceId) else it },
        answers = answers.map { if (it.deviceId == null) it.copy(deviceId = deviceId) else it },
        inbox = inbox.map { if (it.deviceId == null) it.copy(deviceId = deviceId) else it },
        settings = settings.map { if (it.deviceId == null) it.copy(deviceId = deviceId) else it },
    )
}
