/*
 * Describes one finished add; addedCount counts new and replaced items, while Inbox entries are
 * kept apart and not counted.
 */
package xyz.velmelix.memo.feature.adding.domain

import xyz.velmelix.memo.training.LearningItem

/** The outcome of one add: the resulting items, the ids of new ones, the replaced items with
 *  their index, and the Inbox entries. */
data class AddedBatch(
    val items: List<LearningItem>,
    val newIds: Set<String>,
    val replaced: List<IndexedValue<LearningItem>>,
    val inbox: List<InboxEntry>,
) {
    val addedCount: Int get() = newIds.size + replaced.size
}
