/*
 * Builds a flashcard practice plan of LEARN cards: round zero keeps the distinct ids in given
 * order, and each later round comes from roundOrder, fed the id of the last planned card.
 */
package xyz.velmelix.memo.training.learning

import kotlin.random.Random

// Practice planning: the first round keeps the given order, later rounds are
// reshuffled and avoid repeating the previous card back-to-back.

/** Round bound for practice sessions. */
const val PRACTICE_MAX_ROUNDS = 3

fun <T> roundOrder(
    items: List<T>,
    random: Random,
    previousLast: String?,
    id: (T) -> String,
): List<T> {
    val order = items.shuffled(random).toMutableList()
    if (order.size > 1 && id(order.first()) == previousLast) {
        order.add(order.removeAt(0))
    }
    return order
}

fun planPracticeSession(
    itemIds: List<String>,
    settings: LearningSettings,
    random: Random,
): List<PlannedCard> {
    val ids = itemIds.distinct()
    // Caps at three rounds: 4 ids with session length 20 give 12 cards; no ids give 0, so the loop
    // never starts.
    val length = minOf(settings.sessionLengthOf(TrainingMode.FLASHCARDS), ids.size * 3)

    val cards = mutableListOf<PlannedCard>()
    var round = 0
    while (cards.size < length) {
        val order = if (round == 0) ids else roundOrder(ids, random, cards.lastOrNull()?.itemId) { it }
        for (itemId in order) {
            // The final round may be cut short.
            if (cards.size >= length) break
            cards.add(PlannedCard(itemId, TrainingMode.FLASHCARDS, CardKind.LEARN))
        }
        round++
    }
    return cards
}
