/*
 * An immutable session queue whose head is the current card; answer returns a copy with the head
 * dropped and answered incremented. Reinsertions after an AGAIN on a LEARN card increase both
 * requeues, checked against maxRequeuesPerItem, and appearances, which starts as each item's count
 * in the initial cards.
 */
package xyz.velmelix.memo.training.learning

// The running queue: ordered upcoming cards with re-show semantics.
// requeueGap bounds how far a failed card is re-shown; maxRequeuesPerItem caps re-queues per item.
data class SessionQueue(
    val cards: List<PlannedCard>,
    val appearances: Map<String, Int> = cards.groupingBy { it.itemId }.eachCount(),
    val answered: Int = 0,
    val requeues: Map<String, Int> = emptyMap(),
) {
    val current: PlannedCard? get() = cards.firstOrNull()
    val isFinished: Boolean get() = cards.isEmpty()
    val remaining: Int get() = cards.size

    /** Drop upcoming cards of an item. */
    fun remove(itemId: String): SessionQueue = copy(cards = cards.filterNot { it.itemId == itemId })

    /** Apply the grade to the current card: remove, then re-show a failure within the gap. */
    fun answer(grade: Grade, settings: LearningSettings): SessionQueue {
        // An empty queue is returned unchanged, without counting an answer.
        val card = current ?: return this
        val rest = cards.drop(1)
        val afterAnswer = copy(cards = rest, answered = answered + 1)

        // Failing a learning card re-shows it after at most requeueGap other cards.
        // A card already queued further back is pulled forward to the gap instead of
        // being inserted a second time.
        if (card.kind == CardKind.LEARN && grade == Grade.AGAIN) {
            // With requeueGap 2 and five remaining cards the item goes to index 2, shown third;
            // with one remaining it goes last.
            val position = minOf(settings.requeueGap, rest.size)
            val later = rest.indexOfFirst { it.itemId == card.itemId }
            return when {
                // Pulling a later copy forward reuses it, so neither counter changes; a copy
                // already within the gap stays put.
                later >= 0 ->
                    if (later <= position) afterAnswer
                    else afterAnswer.copy(cards = rest.toMutableList().also { it.add(position, it.removeAt(later)) })
                (requeues[card.itemId] ?: 0) >= settings.maxRequeuesPerItem -> afterAnswer
                else ->
                    afterAnswer.copy(
                        cards = rest.toMutableList().also { it.add(position, card) },
                        appearances = appearances + (card.itemId to ((appearances[card.itemId] ?: 1) + 1)),
                        requeues = requeues + (card.itemId to ((requeues[card.itemId] ?: 0) + 1)),
                    )
            }
        }
        return afterAnswer
    }
}
