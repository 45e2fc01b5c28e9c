/*
 * Bundles the item writes and Inbox drafts from one import; addedCount totals the item changes
 * only.
 */
package xyz.velmelix.memo.feature.adding.domain

import xyz.velmelix.memo.training.LearningItem

/** Everything one import will change, built off one target set. */
data class AddChanges(
    val newItems: List<LearningItem>,
    val movedItems: List<LearningItem>,
    val mergedItems: List<Pair<LearningItem, LearningItem>>,
    val inbox: List<InboxDraft>,
) {
    val addedCount: Int
        get() = newItems.size + movedItems.size + mergedItems.size
    /**
     * Inbox drafts don't count toward addedCount, so they are checked separately here.
     */
    val isEmpty: Boolean
        get() = addedCount == 0 && inbox.isEmpty()
}
