/*
 * Stores learning items, sets, per-item progress and the review log in a SQLDelight database, and
 * stamps every write with the clock time and this device's id so rows can be synced. Deletions are
 * soft: rows are only marked deleted, and cascades such as set to items, inbox, review log and
 * orphaned progress run inside one transaction. The save methods compare incoming data with stored
 * rows and skip identical ones, so LocalChanges.changed() fires only when a row was actually
 * written. Construction runs first: it seeds the "default" set and reads the device id that every
 * later write uses.
 */
package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.sync.LocalChanges
import xyz.velmelix.memo.training.appClock
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.db.ItemProgressEntity
import xyz.velmelix.memo.training.db.MemoDatabase
import xyz.velmelix.memo.training.db.ReviewLogEntity
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningSet
import xyz.velmelix.memo.training.learning.LearningState
import xyz.velmelix.memo.training.learning.MemoryState
import xyz.velmelix.memo.training.learning.ReviewLogEntry
import xyz.velmelix.memo.training.learning.TrainingMode

/**
 * Хранилище на SQLDelight. При создании добавляет набор «default», если его ещё нет,
 * и получает стабильный идентификатор устройства для синхронизации.
 */
class SqlDelightMemoRepository(
    private val database: MemoDatabase,
    private val clock: () -> Long = { appClock().nowMillis() },
) : MemoRepository {

    /** Идентификатор этого устройства; записывается в deviceId каждой строки. */
    val deviceId: String

    // ensureDeviceId runs before selectMeta because executeAsOne expects exactly one row. The
    // "default" set is inserted only if absent, and deleteSet refuses that id, so the set stays
    // present.
    init {
        database.setsQueries.insertSetIfMissing(LearningSet.DEFAULT_SET_ID, "", 0L)
        database.syncMetaQueries.ensureDeviceId()
        deviceId = database.syncMetaQueries.selectMeta("deviceId").executeAsOne()
    }

    // Rows with an unrecognised type string are dropped rather than failing the load. A blank
    // example becomes null, and the tags column is parsed back into a set.
    override fun loadItems(): List<LearningItem> =
        database.itemsQueries.selectAllItems().executeAsList().mapNotNull { row ->
            val type = when (row.type) {
                "word" -> LearningItemType.WORD
                "phrase" -> LearningItemType.PHRASE
                else -> return@mapNotNull null // неизвестный тип — строку пропускаем
            }
            LearningItem(
                id = row.id,
                type = type,
                front = row.front,
                back = row.back,
                example = row.example?.takeIf { it.isNotBlank() },
                tags = parseTags(row.tags),
                setId = row.setId,
                learnSoonAt = row.learnSoonAt,
            )
        }

    // The list is treated as the complete desired state. Each item's list index becomes its stored
    // position, and live stored items absent from the list are soft-deleted. For example, saving
    // [a, b] when a is stored at position 1 rewrites a with position 0 and leaves b alone if
    // nothing else changed.
    override fun saveItems(items: List<LearningItem>) {
        val now = clock()
        var wrote = false
        database.transaction {
            val existing = database.itemsQueries.selectAllItemRows().executeAsList().associateBy { it.id }
            // Значение здесь проверяет «живой ли» набор (deleted == 0): элемент в мягко
            // удалённом наборе неотличим, с точки зрения сохраняющего, от ушедшего с экрана.
            val liveSet = HashMap<String, Boolean>()
            // The result is cached per set id, so each set is looked up at most once per save. A
            // missing set is created on the spot and counts as live. A set that exists but is
            // soft-deleted returns false.
            fun ensureSet(setId: String): Boolean = liveSet.getOrPut(setId) {
                val set = database.setsQueries.selectSet(setId).executeAsOneOrNull()
                if (set == null) {
                    // Отсутствующий набор создаётся с именем, равным его id.
                    database.setsQueries.upsertSet(setId, setId, 0L, null, now, 0L, deviceId)
                }
                set == null || set.deleted == 0L
            }
            // Only items whose set is live are added here. Items in a deleted set are therefore
            // skipped and then soft-deleted by the removal pass below.
            val kept = HashSet<String>()
            items.forEachIndexed { index, item ->
                if (!ensureSet(item.setId)) return@forEachIndexed
                kept += item.id
                // The lowercase enum name yields the "word" or "phrase" strings that loadItems
                // maps back.
                val type = item.type.name.lowercase()
                // Sorting makes the stored string independent of set order, so the unchanged check
                // compares reliably. For example, {"b","a"} is stored as "a,b", and parseTags
                // splits it back.
                val tags = item.tags.sorted().joinToString(",")
                val position = index.toLong()
                val row = existing[item.id]
                // Пропускаем no-op upsert, чтобы неизменённый элемент не становился
                // грязной записью для синхронизации.
                val unchanged = row != null && row.deleted == 0L &&
                    row.type == type && row.front == item.front && row.back == item.back &&
                    row.example == item.example && row.tags == tags &&
                    row.setId == item.setId && row.position == position &&
                    row.learnSoonAt == item.learnSoonAt
                // An identical live row is skipped, so it gets no new updatedAt and doesn't raise
                // wrote.
                if (unchanged) return@forEachIndexed
                wrote = true
                database.itemsQueries.upsertItem(
                    id = item.id,
                    type = type,
                    front = item.front,
                    back = item.back,
                    example = item.example,
                    tags = tags,
                    setId = item.setId,
                    position = position,
                    learnSoonAt = item.learnSoonAt,
                    updatedAt = now,
                    deleted = 0L,
                    deviceId = deviceId,
                )
            }
            // Мягкое удаление строк, исчезнувших из списка, а затем и осиротевшего прогресса.
            val removed = existing.values.filter { it.deleted == 0L && it.id !in kept }
            // Each removal counts as a write, so a save that only drops items still signals a
            // change.
            removed.forEach { row ->
                wrote = true
                database.itemsQueries.markItemDeleted(
                    updatedAt = now,
                    deviceId = deviceId,
                    id = row.id,
                )
            }
            // This pass runs on every save, even when nothing was written. It marks progress rows
            // whose item is no longer live, including items removed just above.
            database.itemProgressQueries.markOrphanItemProgressDeleted(
                updatedAt = now,
                deviceId = deviceId,
            )
        }
        // Одно событие за сохранение, и только когда реально что-то изменилось.
        if (wrote) LocalChanges.changed()
    }

    // A blank language is normalised to null, matching how saveSet compares language.
    override fun loadSets(): List<LearningSet> =
        database.setsQueries.selectAllSets().executeAsList().map { row ->
            LearningSet(
                id = row.id,
                name = row.name,
                createdAtMillis = row.createdAt,
                language = row.language?.takeIf { it.isNotBlank() },
            )
        }

    // An existing but soft-deleted set is never treated as unchanged, so saving it revives it with
    // deleted = 0. The change signal is raised only on the path where the upsert ran.
    override fun saveSet(set: LearningSet) {
        database.transaction {
            val existing = database.setsQueries.selectSet(set.id).executeAsOneOrNull()
            // Тот же пропуск no-op, что и у элементов и прогресса.
            val unchanged = existing != null && existing.deleted == 0L &&
                existing.name == set.name && existing.createdAt == set.createdAtMillis &&
                existing.language == set.language
            if (unchanged) return@transaction
            database.setsQueries.upsertSet(
                id = set.id,
                name = set.name,
                createdAt = set.createdAtMillis,
                language = set.language,
                updatedAt = clock(),
                deleted = 0L,
                deviceId = deviceId,
            )
            LocalChanges.changed()
        }
    }

    override fun deleteSet(setId: String) {
        // The default set is protected because saveItems and the initial seed rely on it existing.
        require(setId != LearningSet.DEFAULT_SET_ID) { "The default set cannot be deleted" }
        val now = clock()
        // Items are marked deleted before the orphan-progress pass, so that pass sees this set's
        // items as gone and marks their progress too. All steps share one timestamp and commit
        // together.
        database.transaction {
            database.reviewLogQueries.markReviewLogDeletedForSet(updatedAt = now, deviceId = deviceId, setId = setId)
            database.itemsQueries.markItemsInSetDeleted(updatedAt = now, deviceId = deviceId, setId = setId)
            // Входящие набора и прогресс его элементов помечаются удалёнными в той же транзакции.
            database.inboxQueries.markInboxInSetDeleted(updatedAt = now, deviceId = deviceId, setId = setId)
            database.itemProgressQueries.markOrphanItemProgressDeleted(updatedAt = now, deviceId = deviceId)
            database.setsQueries.markSetDeleted(updatedAt = now, deviceId = deviceId, id = setId)
        }
        // The change signal is sent unconditionally, even if the set had no items or was already
        // deleted.
        LocalChanges.changed()
    }

    // The result is keyed by item id, so each item maps to a single progress entry.
    override fun loadItemProgress(): Map<String, ItemProgress> =
        database.itemProgressQueries.selectAllItemProgress().executeAsList().associate { row -> row.itemId to row.toProgress() }

    // This conversion is used both for loading and for the unchanged check in saveItemProgress. An
    // unknown state string falls back to NEW. Memory is rebuilt only when both stability and
    // difficulty are present, and any non-zero lastRecallSuccess reads as true.
    private fun ItemProgressEntity.toProgress(): ItemProgress = ItemProgress(
        itemId = itemId,
        state = LearningState.entries.firstOrNull { it.name == state } ?: LearningState.NEW,
        score = score,
        memory = if (stability != null && difficulty != null) {
            MemoryState(stability = stability, difficulty = difficulty)
        } else {
            null
        },
        dueAtMillis = dueAt,
        lastReviewedAtMillis = lastReviewedAt,
        introducedAtMillis = introducedAt,
        reviewCount = reviewCount.toInt(),
        lapses = lapses.toInt(),
        successDays = successDays.toInt(),
        lastSuccessDay = lastSuccessDay,
        lastAnswerWasRecallSuccess = lastRecallSuccess != 0L,
    )

    // Each entry triggers its own select so it can be compared with the stored row. All upserts
    // share one timestamp and one transaction, and only a real write leads to a change signal.
    override fun saveItemProgress(progress: Collection<ItemProgress>) {
        val now = clock()
        var wrote = false
        database.transaction {
            progress.forEach { p ->
                // Пропускаем upsert, если живая сохранённая строка уже совпадает с прогрессом.
                val existing = database.itemProgressQueries.selectItemProgress(p.itemId).executeAsOneOrNull()
                // Equality is judged on the converted ItemProgress. Fields that toProgress
                // normalises, such as an unknown state becoming NEW, are compared in their
                // normalised form.
                val unchanged = existing != null && existing.deleted == 0L && existing.toProgress() == p
                if (unchanged) return@forEach
                wrote = true
                database.itemProgressQueries.upsertItemProgress(
                    itemId = p.itemId,
                    state = p.state.name,
                    score = p.score,
                    stability = p.memory?.stability,
                    difficulty = p.memory?.difficulty,
                    dueAt = p.dueAtMillis,
                    lastReviewedAt = p.lastReviewedAtMillis,
                    introducedAt = p.introducedAtMillis,
                    reviewCount = p.reviewCount.toLong(),
                    lapses = p.lapses.toLong(),
                    successDays = p.successDays.toLong(),
                    lastSuccessDay = p.lastSuccessDay,
                    lastRecallSuccess = if (p.lastAnswerWasRecallSuccess) 1L else 0L,
                    updatedAt = now,
                    deleted = 0L,
                    deviceId = deviceId,
                )
            }
        }
        if (wrote) LocalChanges.changed()
    }

    // Every call inserts a new row and signals a change. No duplicate check is done here.
    override fun appendReviewLog(entry: ReviewLogEntry) {
        database.reviewLogQueries.insertReviewLog(
            itemId = entry.itemId,
            timestamp = entry.timestampMillis,
            mode = entry.mode.name,
            grade = entry.grade.name,
            stateBefore = entry.stateBefore.name,
            elapsedDays = entry.elapsedDays,
            scoreDelta = entry.scoreDelta,
            duration = entry.durationMillis,
            hints = entry.hintsUsed.toLong(),
            updatedAt = clock(),
            deviceId = deviceId,
        )
        LocalChanges.changed()
    }

    override fun resetProgress(itemIds: Collection<String>) {
        // An empty collection returns before any transaction or change signal.
        if (itemIds.isEmpty()) return
        val now = clock()
        database.transaction {
            // For each item, both its progress row and its review-log rows are soft-deleted, so
            // the item starts over with no history.
            itemIds.forEach { id ->
                database.itemProgressQueries.markItemProgressDeleted(updatedAt = now, deviceId = deviceId, itemId = id)
                database.reviewLogQueries.markReviewLogDeletedForItem(updatedAt = now, deviceId = deviceId, itemId = id)
            }
        }
        LocalChanges.changed()
    }

    override fun deleteReviewLog(entry: ReviewLogEntry) {
        // A single log entry is identified by item id, timestamp and mode. The other fields of the
        // entry are not used to match it.
        database.reviewLogQueries.markReviewLogEntryDeleted(
            updatedAt = clock(),
            deviceId = deviceId,
            itemId = entry.itemId,
            timestamp = entry.timestampMillis,
            mode = entry.mode.name,
        )
        LocalChanges.changed()
    }

    // Entries whose mode or grade no longer parse are dropped by toEntry, so the list may be
    // shorter than the rows returned.
    override fun reviewLogSince(sinceMillis: Long): List<ReviewLogEntry> =
        database.reviewLogQueries.selectReviewLogSince(sinceMillis).executeAsList().mapNotNull { it.toEntry() }

    override fun reviewLogForItem(itemId: String): List<ReviewLogEntry> =
        database.reviewLogQueries.selectReviewLogForItem(itemId).executeAsList().mapNotNull { it.toEntry() }

    // The count comes straight from the query, without the parsing and filtering that
    // reviewLogSince applies.
    override fun countReviewsSince(sinceMillis: Long): Int =
        database.reviewLogQueries.countReviewsSince(sinceMillis).executeAsOne().toInt()

    // An unknown mode or grade discards the whole entry. An unknown stateBefore instead falls back
    // to LEARNING, unlike toProgress, which falls back to NEW.
    private fun ReviewLogEntity.toEntry(): ReviewLogEntry? {
        val mode = TrainingMode.entries.firstOrNull { it.name == mode } ?: return null
        val grade = Grade.entries.firstOrNull { it.name == grade } ?: return null
        return ReviewLogEntry(
            itemId = itemId,
            timestampMillis = timestamp,
            mode = mode,
            grade = grade,
            stateBefore = LearningState.entries.firstOrNull { it.name == stateBefore } ?: LearningState.LEARNING,
            elapsedDays = elapsedDays,
            scoreDelta = scoreDelta,
            durationMillis = duration,
            hintsUsed = hints.toInt(),
        )
    }

    // A null input gives an empty set. Parts are trimmed, blanks are removed and duplicates
    // collapse, so "a, b,,a" becomes {"a", "b"}.
    private fun parseTags(raw: String?): Set<String> =
        raw?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
}

/*
 * Maps a name to its enum constant, or returns the fallback when none matches.
 */
private inline fun <reified T : Enum<T>> enumValueOrDefault(name: String, fallback: T): T =
  enumValues<T>().firstOrNull { it.name == name } ?: fallback
