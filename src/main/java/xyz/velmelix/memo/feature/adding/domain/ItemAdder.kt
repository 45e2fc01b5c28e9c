/*
 * Applies one save of new, moved and merged items to the item list, and records in an AddedBatch
 * what undo needs to reverse it. add builds and persists the new list and the new Inbox entries.
 * undo takes that batch and the list as it is then, drops the batch's items, reinserts the
 * replaced originals at their old indices and deletes the entries.
 */
package xyz.velmelix.memo.feature.adding.domain

import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.TrainingRepository

/**
 * Computes and persists one save's [AddedBatch] through the repositories.
 */
class ItemAdder(
    private val items: TrainingRepository,
    private val inbox: InboxRepository,
    private val clock: () -> Long,
    private val newId: () -> String = { randomHexId() },
) {
    /**
     * Merges [changes] into [current], persisting the items and the new Inbox entries.
     * With [learnSoon] the new and moved items are marked to be learned soon; otherwise
     * new items carry no mark and moved items keep their own.
     */
    fun add(
        current: List<LearningItem>,
        changes: AddChanges,
        learnSoon: Boolean = true,
    ): AddedBatch {
        val now = clock()
        val mark = if (learnSoon) now else null
        // Keyed by the old item's id, so a merged item keeps its original position but takes the
        // merged content.
        val mergedAway = changes.mergedItems.associate { (before, after) -> before.id to after }
        val movedIds = changes.movedItems.mapTo(HashSet()) { it.id }

        // Keeps each moved or merged item's original index and value, which undo reinserts.
        val replaced = current.withIndex()
            .filter { (_, item) -> item.id in movedIds || item.id in mergedAway }

        val existingIds = current.mapTo(HashSet(), LearningItem::id)
        // A new item is dropped if its id is already in the list or repeats within the batch, so
        // two drafts with one id yield one item.
        val fresh = changes.newItems
            .filter { it.id !in existingIds }
            .distinctBy { it.id }
            .map { it.copy(learnSoonAt = mark) }

        val updated = buildList {
            for (item in current) {
                // A moved item leaves its old position and is appended after the kept items.
                if (item.id in movedIds) continue
                add(mergedAway[item.id] ?: item)
            }

            for (item in changes.movedItems) {
                // Without learnSoon the mark is null, so a moved item keeps its own learnSoonAt.
                add(item.copy(learnSoonAt = mark ?: item.learnSoonAt))
            }
            addAll(fresh)
        }

        // Every entry gets a fresh id from newId and the same timestamp as the save.
        val entries = changes.inbox.map { draft ->
            InboxEntry(newId(), draft.setId, draft.front, draft.example, draft.source, now)
        }

        // Only a save that changed the list rewrites it.
        if (updated != current) items.saveItems(updated)
        if (entries.isNotEmpty()) inbox.save(entries)

        return AddedBatch(
            updated,
            fresh.mapTo(HashSet(), LearningItem::id),
            replaced,
            entries,
        )
    }

    /**
     * Reverts [add]: the batch's new items fall away, the replaced items return to their
     * indices, and the batch's Inbox entries are deleted.
     */
    fun undo(current: List<LearningItem>, batch: AddedBatch): List<LearningItem> {
        val replacedIds = batch.replaced.mapTo(HashSet()) { it.value.id }

        val restored = current.filterNotTo(mutableListOf()) { item ->
            item.id in batch.newIds || item.id in replacedIds
        }

        // Ascending insertion keeps each index valid: an earlier restore never shifts a
        // later one.
        for ((index, item) in batch.replaced.sortedBy { it.index }) {
            // An index past the end is clamped when the list has shrunk since add. For example,
            // index 5 in a 3-item list appends at 3.
            restored.add(index.coerceAtMost(restored.size), item)
        }

        if (restored != current) items.saveItems(restored)
        // The deletion goes by the ids generated in add, so only this batch's entries are removed.
        if (batch.inbox.isNotEmpty()) inbox.delete(batch.inbox.map { it.id })

        return restored
    }
}
