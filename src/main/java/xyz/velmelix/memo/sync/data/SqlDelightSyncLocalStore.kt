/*
 * Converts the database's generated row types into the shared sync records. Each converter copies
 * fields one for one. Deletion and recall-success flags, stored as Long, become Boolean on the
 * way. toFlag is the reverse conversion, left internal for code that writes records back.
 */
package xyz.velmelix.memo.sync.data

import xyz.velmelix.memo.sync.model.SyncedAnswer
import xyz.velmelix.memo.sync.model.SyncedInboxEntry
import xyz.velmelix.memo.sync.model.SyncedItem
import xyz.velmelix.memo.sync.model.SyncedProgress
import xyz.velmelix.memo.sync.model.SyncedSet
import xyz.velmelix.memo.sync.model.SyncedSetting
import xyz.velmelix.memo.training.db.InboxEntity
import xyz.velmelix.memo.training.db.ItemEntity
import xyz.velmelix.memo.training.db.ItemProgressEntity
import xyz.velmelix.memo.training.db.ReviewLogEntity
import xyz.velmelix.memo.training.db.SetEntity
import xyz.velmelix.memo.training.db.SettingEntity
import xyz.velmelix.memo.sync.SyncLocalStore
import xyz.velmelix.memo.sync.model.SyncChanges
import xyz.velmelix.memo.sync.model.SyncRecord
import xyz.velmelix.memo.training.appClock
import xyz.velmelix.memo.training.db.MemoDatabase

// --- Row mapping: generated types <-> shared records -------------------------------------

internal fun SetEntity.toRecord() = SyncedSet(
    id = id, name = name, createdAtMillis = createdAt,
    language = language,
    updatedAt = updatedAt, deleted = deleted.toBoolean(), deviceId = deviceId,
)

/**
 * Items keep setId and position as plain fields, so the record carries no reference to the set row
 * itself.
 */
internal fun ItemEntity.toRecord() = SyncedItem(
    id = id, type = type, front = front, back = back,
    example = example, tags = tags, setId = setId, position = position,
    learnSoonAt = learnSoonAt,
    updatedAt = updatedAt, deleted = deleted.toBoolean(), deviceId = deviceId,
)

/**
 * The stored column names differ here: settingValue becomes the record's value.
 */
internal fun SettingEntity.toRecord() = SyncedSetting(
    name = name, value = settingValue,
    updatedAt = updatedAt, deleted = deleted.toBoolean(), deviceId = deviceId,
)

internal fun InboxEntity.toRecord() = SyncedInboxEntry(
    id = id, setId = setId, front = front, example = example, source = source,
    createdAtMillis = createdAt, updatedAt = updatedAt,
    deleted = deleted.toBoolean(), deviceId = deviceId,
)

/**
 * Progress has two stored flags: lastRecallSuccess as well as deleted go through toBoolean.
 */
internal fun ItemProgressEntity.toRecord() = SyncedProgress(
    itemId = itemId, state = state, score = score, stability = stability,
    difficulty = difficulty, dueAtMillis = dueAt, lastReviewedAtMillis = lastReviewedAt,
    introducedAtMillis = introducedAt, reviewCount = reviewCount, lapses = lapses,
    successDays = successDays, lastSuccessDay = lastSuccessDay,
    lastRecallSuccess = lastRecallSuccess.toBoolean(),
    updatedAt = updatedAt, deleted = deleted.toBoolean(), deviceId = deviceId,
)

/**
 * A review-log row becomes a SyncedAnswer, which is how answers history enters SyncChanges.
 */
internal fun ReviewLogEntity.toRecord() = SyncedAnswer(
    id = id, itemId = itemId, timestampMillis = timestamp, mode = mode,
    grade = grade, stateBefore = stateBefore,
    elapsedDays = elapsedDays, scoreDelta = scoreDelta, durationMillis = duration,
    hints = hints, updatedAt = updatedAt, deleted = deleted.toBoolean(), deviceId = deviceId,
)

/**
 * Any nonzero value reads as true, so 2 maps to true just like 1.
 */
private fun Long.toBoolean(): Boolean = this != 0L

/**
 * Writes only 0 or 1, so toFlag followed by toBoolean always returns the original value.
 */
internal fun Boolean.toFlag(): Long = if (this) 1L else 0L

/*
 * Keeps the app's synced tables in step with a remote copy through SQLDelight queries. Outgoing
 * data is read with changes() (dirty rows only) or snapshot() (every row), and markUploaded()
 * clears the dirty flags of what was sent. Incoming records are upserted one at a time by apply().
 * Set deletions are remembered in deletedSetsInBatch until finishBatch() cascades tombstones to
 * the set's children, so finishBatch() must follow each applied batch. resetForNewAccount() marks
 * every row dirty and drops the sync progress so that all local data is sent again.
 */
/**
 * SQLDelight-backed [SyncLocalStore]. Each record type maps to a flat `Synced*` record.
 */
class SqlDelightSyncLocalStore(
    private val database: MemoDatabase,
    private val clock: () -> Long = { appClock().nowMillis() },
    private val onSettingApplied: (name: String, value: String) -> Unit = { _, _ -> },
) : SyncLocalStore {

    // Shortcut to the sync meta queries, which hold the device id and the sync progress entries
    // under string keys.
    private val meta = database.syncMetaQueries

    // Ids of sets tombstoned by apply() since the last finishBatch(), whose child rows
    // finishBatch() then tombstones.
    private val deletedSetsInBatch = mutableSetOf<String>()

    // Computed once, at construction. ensureDeviceId() runs first so that executeAsOne() always
    // finds a row. The value stamps deviceId on the tombstones that finishBatch()
    // writes.
    override val deviceId: String = run {
        meta.ensureDeviceId()
        meta.selectMeta(DEVICE_ID).executeAsOne()
    }

    // Runs block inside one database transaction and returns its result. If block throws, the
    // transaction rolls back, so a batch of apply() calls and its finishBatch() can succeed or
    // fail together.
    override fun <T> transaction(block: () -> T): T =
        database.transactionWithResult { block() }

    // Returns null when no meta row has this name.
    override fun meta(name: String): String? = meta.selectMeta(name).executeAsOneOrNull()

    // Inserts the entry, or overwrites the value already stored under the name.
    override fun putMeta(name: String, value: String) {
        meta.upsertMeta(name, value)
    }

    // Collects only rows flagged dirty, one query per table. The six reads are separate, so a view
    // that is consistent across tables needs this call wrapped in transaction().
    override fun changes(): SyncChanges = SyncChanges(
        sets = database.setsQueries.selectDirtySets().executeAsList().map { it.toRecord() },
        items = database.itemsQueries.selectDirtyItems().executeAsList().map { it.toRecord() },
        progress = database.itemProgressQueries.selectDirtyItemProgress().executeAsList().map { it.toRecord() },
        answers = database.reviewLogQueries.selectDirtyReviewLog().executeAsList().map { it.toRecord() },
        inbox = database.inboxQueries.selectDirtyInbox().executeAsList().map { it.toRecord() },
        settings = database.settingsQueries.selectDirtySettings().executeAsList().map { it.toRecord() },
    )

    // Same shape as changes(), but it reads every row of each table, dirty or not.
    override fun snapshot(): SyncChanges = SyncChanges(
        sets = database.setsQueries.selectAllSetRows().executeAsList().map { it.toRecord() },
        items = database.itemsQueries.selectAllItemRows().executeAsList().map { it.toRecord() },
        progress = database.itemProgressQueries.selectAllItemProgressRows().executeAsList().map { it.toRecord() },
        answers = database.reviewLogQueries.selectAllReviewLogRows().executeAsList().map { it.toRecord() },
        inbox = database.inboxQueries.selectAllInboxRows().executeAsList().map { it.toRecord() },
        settings = database.settingsQueries.selectAllSettingRows().executeAsList().map { it.toRecord() },
    )

    // Each row is matched by its own key: id for most types, itemId for progress and name for
    // settings. The uploaded updatedAt is passed along with the key, so the query can compare it
    // with the version stored now.
    override fun markUploaded(changes: SyncChanges) {
        for (row in changes.sets) database.setsQueries.clearDirtySet(row.id, row.updatedAt)
        for (row in changes.items) database.itemsQueries.clearDirtyItem(row.id, row.updatedAt)
        for (row in changes.progress) database.itemProgressQueries.clearDirtyItemProgress(row.itemId, row.updatedAt)
        for (row in changes.answers) database.reviewLogQueries.clearDirtyReviewLog(row.id, row.updatedAt)
        for (row in changes.inbox) database.inboxQueries.clearDirtyInbox(row.id, row.updatedAt)
        for (row in changes.settings) database.settingsQueries.clearDirtySetting(row.name, row.updatedAt)
    }

    // Looks up the local row with the same key as the incoming record and converts it to the same
    // record type. The result is null when no local row exists.
    override fun find(record: SyncRecord): SyncRecord? = when (record) {
        is SyncedSet -> database.setsQueries.selectSet(record.id).executeAsOneOrNull()?.toRecord()
        is SyncedItem -> database.itemsQueries.selectItem(record.id).executeAsOneOrNull()?.toRecord()
        is SyncedProgress -> database.itemProgressQueries.selectItemProgress(record.itemId).executeAsOneOrNull()?.toRecord()
        is SyncedAnswer -> database.reviewLogQueries.selectReviewLogRow(record.id).executeAsOneOrNull()?.toRecord()
        is SyncedInboxEntry -> database.inboxQueries.selectInbox(record.id).executeAsOneOrNull()?.toRecord()
        is SyncedSetting -> database.settingsQueries.selectSetting(record.name).executeAsOneOrNull()?.toRecord()
    }

    // Each branch upserts one row. Children are forced to tombstones when their parent set is
    // already deleted locally. For example, if a set is applied as deleted and an item of that set
    // arrives later in the same batch, isSetDeleted() returns true and the item is stored as
    // deleted. Children that arrive before the set's tombstone are handled by finishBatch()
    // instead.
    override fun apply(record: SyncRecord) {
        // One upsert per record type.
        when (record) {
            is SyncedSet -> {
                database.setsQueries.applySet(
                    id = record.id,
                    name = record.name,
                    createdAt = record.createdAtMillis,
                    language = record.language,
                    updatedAt = record.updatedAt,
                    deleted = record.deleted.toFlag(),
                    deviceId = record.deviceId,
                )
                // Saved so that finishBatch() can tombstone this set's children that are already
                // stored locally.
                if (record.deleted) deletedSetsInBatch += record.id
            }
            is SyncedItem -> {
                database.itemsQueries.applyItem(
                    id = record.id,
                    type = record.type,
                    front = record.front,
                    back = record.back,
                    example = record.example,
                    tags = record.tags,
                    setId = record.setId,
                    position = record.position,
                    learnSoonAt = record.learnSoonAt,
                    updatedAt = record.updatedAt,
                    // Forced to a tombstone when the parent set is already deleted locally.
                    deleted = (record.deleted || isSetDeleted(record.setId)).toFlag(),
                    deviceId = record.deviceId,
                )
            }
            is SyncedProgress -> {
                // Progress has no setId of its own, so the parent set is found through its item.
                // If the item row is absent, isInDeletedSet() is false and the incoming deleted
                // flag is kept unchanged.
                database.itemProgressQueries.applyItemProgress(
                    itemId = record.itemId,
                    state = record.state,
                    score = record.score,
                    stability = record.stability,
                    difficulty = record.difficulty,
                    dueAt = record.dueAtMillis,
                    lastReviewedAt = record.lastReviewedAtMillis,
                    introducedAt = record.introducedAtMillis,
                    reviewCount = record.reviewCount,
                    lapses = record.lapses,
                    successDays = record.successDays,
                    lastSuccessDay = record.lastSuccessDay,
                    lastRecallSuccess = record.lastRecallSuccess.toFlag(),
                    updatedAt = record.updatedAt,
                    deleted = (record.deleted || isInDeletedSet(record.itemId)).toFlag(),
                    deviceId = record.deviceId,
                )
            }
            is SyncedAnswer -> {
                // Answers are matched to a set through itemId, the same way as progress.
                database.reviewLogQueries.applyReviewLog(
                    id = record.id,
                    itemId = record.itemId,
                    timestamp = record.timestampMillis,
                    mode = record.mode,
                    grade = record.grade,
                    stateBefore = record.stateBefore,
                    elapsedDays = record.elapsedDays,
                    scoreDelta = record.scoreDelta,
                    duration = record.durationMillis,
                    hints = record.hints,
                    updatedAt = record.updatedAt,
                    deleted = (record.deleted || isInDeletedSet(record.itemId)).toFlag(),
                    deviceId = record.deviceId,
                )
            }
            is SyncedInboxEntry -> {
                database.inboxQueries.applyInbox(
                    id = record.id,
                    setId = record.setId,
                    front = record.front,
                    example = record.example,
                    source = record.source,
                    createdAt = record.createdAtMillis,
                    updatedAt = record.updatedAt,
                    // Same as item: forced to a tombstone when the parent set is already deleted locally.
                    deleted = (record.deleted || isSetDeleted(record.setId)).toFlag(),
                    deviceId = record.deviceId,
                )
            }
            is SyncedSetting -> {
                // The column parameter is named settingValue, and record.value is passed to it.
                database.settingsQueries.applySetting(
                    name = record.name,
                    settingValue = record.value,
                    updatedAt = record.updatedAt,
                    deleted = record.deleted.toFlag(),
                    deviceId = record.deviceId,
                )
                // Report the applied value unless the setting was deleted.
                if (!record.deleted) onSettingApplied(record.name, record.value)
            }
        }
    }

    /**
     * Tombstones the review log, inbox entries and items of every set deleted in the batch just
     * applied, then the progress of orphaned items, and forgets the batch's set ids.
     */
    override fun finishBatch() {
        // With no set deleted in this batch there is nothing to cascade, so the clock read and the
        // orphan query are skipped.
        if (deletedSetsInBatch.isEmpty()) return
        // One timestamp is shared by every tombstone written in this pass.
        val now = clock()
        for (setId in deletedSetsInBatch) {
            // Each cascaded row is stamped with this device's id as its last modifier.
            database.reviewLogQueries.markReviewLogDeletedForSet(updatedAt = now, deviceId = deviceId, setId = setId)
            database.inboxQueries.markInboxInSetDeleted(updatedAt = now, deviceId = deviceId, setId = setId)
            database.itemsQueries.markItemsInSetDeleted(updatedAt = now, deviceId = deviceId, setId = setId)
        }
        // Runs once, after the loop, so items tombstoned above are already marked deleted when the
        // orphan progress query runs.
        database.itemProgressQueries.markOrphanItemProgressDeleted(updatedAt = now, deviceId = deviceId)
        // Emptied so that the next batch starts with no remembered set ids.
        deletedSetsInBatch.clear()
    }

    /** True when the set with [setId] exists and is already a local tombstone. */
    private fun isSetDeleted(setId: String): Boolean =
        database.setsQueries.selectSet(setId).executeAsOneOrNull()?.deleted == 1L

    /** True when item [itemId] exists and its parent set exists and is a local tombstone. */
    private fun isInDeletedSet(itemId: String): Boolean =
        database.itemsQueries.selectItem(itemId).executeAsOneOrNull()?.let { isSetDeleted(it.setId) } == true

    // Runs in a single transaction, so all tables are marked dirty and the sync progress is
    // deleted together, or nothing changes. The device id stays as it is, and the next changes()
    // call returns every row.
    override fun resetForNewAccount() {
        database.transaction {
            database.setsQueries.markAllSetsDirty()
            database.itemsQueries.markAllItemsDirty()
            database.itemProgressQueries.markAllItemProgressDirty()
            database.reviewLogQueries.markAllReviewLogDirty()
            database.inboxQueries.markAllInboxDirty()
            database.settingsQueries.markAllSettingsDirty()
            meta.deleteSyncProgress()
        }
    }

    private companion object {
        /**
         * Meta key under which the device id is stored and read.
         */
        const val DEVICE_ID = "deviceId"
    }
}
