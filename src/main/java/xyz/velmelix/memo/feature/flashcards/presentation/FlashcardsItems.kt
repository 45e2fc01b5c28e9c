/*
 * Picks the items of a flashcards round: the working set of the active set, or the rows a set's
 * list shows, in their order.
 */
package xyz.velmelix.memo.feature.flashcards.presentation

import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.ItemProgress

/** Items whose progress puts them in the working set (learning or relearning). */
fun workingSetItems(items: List<LearningItem>, progress: Map<String, ItemProgress>): List<LearningItem> =
    items.filter { progress[it.id]?.state?.inWorkingSet == true }

/** The set's items with the given ids, in the order of [idsInOrder]. */
fun visibleItems(setItems: List<LearningItem>, idsInOrder: List<String>): List<LearningItem> {
    val byId = setItems.associateBy(LearningItem::id)
    return idsInOrder.mapNotNull(byId::get)
}
