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
