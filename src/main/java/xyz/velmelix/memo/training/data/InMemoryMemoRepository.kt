/*
 * Keeps items, sets, per-item progress and the review log in plain collections that last only as
 * long as the object does. saveItems replaces the whole item list, adds a set for any new setId
 * and drops progress of items that are gone. deleteSet goes through saveItems, so a set's items
 * and their progress are removed together. Review log queries filter and sort on every read.
 */
package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningSet
import xyz.velmelix.memo.training.learning.LearningState
import xyz.velmelix.memo.training.learning.ReviewLogEntry
import xyz.velmelix.memo.training.learning.TrainingMode

/** Memory backed [MemoRepository], used when no database is available. */
class InMemoryMemoRepository : MemoRepository {
    private var items: List<LearningItem> = emptyList()
    /**
     * The "default" set exists from construction with creation time 0, so loadSets lists it among
     * the earliest sets, tied ones ordered by id.
     */
    private val sets: LinkedHashMap<String, LearningSet> =
        linkedMapOf(LearningSet.DEFAULT_SET_ID to LearningSet(LearningSet.DEFAULT_SET_ID, "", 0))
    private val itemProgress: MutableMap<String, ItemProgress> = linkedMapOf()
    private val log: MutableList<ReviewLogEntry> = mutableListOf()

    override fun loadItems(): List<LearningItem> = items

    override fun saveItems(items: List<LearningItem>) {
        this.items = items
        // A set made here uses its id as name and 0 as creation time; getOrPut leaves sets that
        // already exist untouched.
        items.forEach { sets.getOrPut(it.setId) { LearningSet(it.setId, it.setId, 0) } }
        // Drop progress of items that are no longer present.
        itemProgress.keys.retainAll(items.mapTo(mutableSetOf()) { it.id })
    }

    override fun loadSets(): List<LearningSet> =
        sets.values.sortedWith(compareBy<LearningSet> { it.createdAtMillis }.thenBy { it.id })

    override fun saveSet(set: LearningSet) {
        sets[set.id] = set
    }

    override fun deleteSet(setId: String) {
        require(setId != LearningSet.DEFAULT_SET_ID) { "The default set cannot be deleted" }
        sets.remove(setId)
        // Reusing saveItems also prunes progress of the removed items, but their review log
        // entries stay.
        saveItems(items.filter { it.setId != setId })
    }

    override fun loadItemProgress(): Map<String, ItemProgress> = itemProgress.toMap()

    override fun saveItemProgress(progress: Collection<ItemProgress>) {
        // Entries are keyed by itemId, so a later entry for the same item overwrites an earlier
        // one, also within one call.
        progress.forEach { itemProgress[it.itemId] = it }
    }

    override fun resetProgress(itemIds: Collection<String>) {
        val ids = itemIds.toSet()
        itemProgress.keys.removeAll(ids)
        log.removeAll { it.itemId in ids }
    }

    override fun appendReviewLog(entry: ReviewLogEntry) {
        log.add(entry)
    }

    override fun deleteReviewLog(entry: ReviewLogEntry) {
        // List.remove drops only the first entry equal to the given one.
        log.remove(entry)
    }

    override fun reviewLogSince(sinceMillis: Long): List<ReviewLogEntry> =
        log.filter { it.timestampMillis >= sinceMillis }.sortedBy { it.timestampMillis }

    override fun reviewLogForItem(itemId: String): List<ReviewLogEntry> =
        log.filter { it.itemId == itemId }.sortedBy { it.timestampMillis }

    override fun countReviewsSince(sinceMillis: Long): Int =
        log.count {
            // The bound is inclusive, so an entry stamped exactly at sinceMillis is counted.
            it.timestampMillis >= sinceMillis &&
                it.stateBefore == LearningState.REVIEW &&
                it.mode != TrainingMode.FLASHCARDS
        }
}
