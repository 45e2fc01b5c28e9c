/*
 * Builds the ordered card list for one training session from a set's items. Items without progress
 * are dropped. Due reviews are sorted by ascending retrievability, and working-set items are
 * sorted with relearning first, then by lowest score. A warm-up session returns only the catch-up
 * reviews. Otherwise the review count is limited by the daily cap and by a learning reservation,
 * learning cards fill the remaining slots over repeated rounds, and the two lists are then
 * interleaved.
 */
/*
 * Builds a flashcard practice plan of LEARN cards: round zero keeps the distinct ids in given
 * order, and each later round comes from roundOrder, fed the id of the last planned card.
 */
package xyz.velmelix.memo.training.learning

import kotlin.random.Random
import xyz.velmelix.memo.training.learning.returning.CatchUp

/**
 * Composes one session from due reviews and the working set, alternating
 * review and learning cards.
 */
class SessionPlanner(
    private val engine: LearningEngine = LearningEngine(),
    private val modeSelector: ModeSelector = ModeSelector(),
) {
    fun plan(
        setItemIds: List<String>,
        progressById: Map<String, ItemProgress>,
        nowMillis: Long,
        settings: LearningSettings,
        availableModes: Set<TrainingMode>,
        reviewsDoneToday: Int = 0,
        training: TrainingMode = TrainingMode.WRITE_TRANSLATION,
        warmUp: Boolean = false,
        extraReviews: Boolean = false,
    ): List<PlannedCard> {
        val sessionLength = settings.sessionLengthOf(training)
        val progresses = setItemIds.mapNotNull { progressById[it] }
        // Due reviews: most forgotten first (lowest R).
        val dueReviews = progresses
            .filter { it.state == LearningState.REVIEW && (it.dueAtMillis ?: Long.MAX_VALUE) <= nowMillis }
            .sortedWith(compareBy<ItemProgress> { engine.retrievability(it, nowMillis) }.thenBy { it.dueAtMillis })
        // Working set: relearning prioritised.
        val working = progresses
            .filter { it.state.inWorkingSet }
            .sortedWith(
                compareBy<ItemProgress> { it.state != LearningState.RELEARNING }.thenBy { it.score },
            )
        if (warmUp) {
            // Comeback warm-up: only due reviews, most-forgotten first.
            return CatchUp.warmUp(dueReviews).map {
                PlannedCard(it.itemId, modeSelector.select(it, settings, availableModes), CardKind.REVIEW)
            }
        }
        // The daily review cap bounds only reviews; `extraReviews` caps them to the
        // session length instead.
        val reviewBudget = if (extraReviews) {
            sessionLength
        } else {
            // The clamp keeps the budget at zero rather than negative when more reviews were done
            // today than the cap allows.
            maxOf(0, settings.maxReviewsPerDay - reviewsDoneToday)
        }
        // Reserve roughly half the session for learning, never more learning cards
        // than MIN_ROUNDS rounds over the working set can fill.
        val reservedForLearning = if (working.isEmpty()) {
            0
        } else {
            // For example, with a session length of 20 and 2 working items, this reserves
            // min(max(1, 10), 6) = 6 cards for learning.
            minOf(maxOf(1, sessionLength / 2), working.size * MIN_ROUNDS)
        }
        // Continuing the example, 30 due reviews and a budget of 50 give min(30, min(50, 20 - 6))
        // = 14 review cards.
        val reviewCount = minOf(dueReviews.size, minOf(reviewBudget, sessionLength - reservedForLearning))
        // Round 0 introduces the working set; later rounds re-use it when the session
        // is longer than the set.
        val learningBudget = if (working.isEmpty()) 0 else sessionLength - reviewCount
        val reviewCards = dueReviews.take(reviewCount).map {
            PlannedCard(it.itemId, modeSelector.select(it, settings, availableModes), CardKind.REVIEW)
        }
        val learnCards = buildList<PlannedCard> {
            // The generator is seeded from epochDay(nowMillis), so equal seeds replay the same
            // reshuffles.
            val rng = Random(epochDay(nowMillis))
            var round = 0
            while (size < learningBudget) {
                // Later rounds are reshuffled, taking the last planned card into account.
                val roundItems = if (round == 0) working else {
                    roundOrder(working, rng, lastOrNull()?.itemId) { it.itemId }
                }
                for (item in roundItems) {
                    if (size >= learningBudget) break
                    // Shift the review count by the round so the mode choice reflects the card's position.
                    val positioned = item.copy(reviewCount = item.reviewCount + round)
                    add(
                        PlannedCard(
                            itemId = item.itemId,
                            mode = modeSelector.select(positioned, settings, availableModes),
                            kind = CardKind.LEARN,
                        )
                    )
                }
                round++
            }
        }
        // Alternate review and learning cards.
        return interleave(reviewCards, learnCards)
    }

    /**
     * Pairs the cards by index and appends any leftovers in order. For example, [r1, r2] with [l1,
     * l2, l3] gives r1, l1, r2, l2, l3.
     */
    private fun interleave(a: List<PlannedCard>, b: List<PlannedCard>): List<PlannedCard> =
        buildList {
            for (i in 0 until maxOf(a.size, b.size)) {
                a.getOrNull(i)?.let(::add)
                b.getOrNull(i)?.let(::add)
            }
        }

    private companion object {
        // Rounds over the working set that the learning reservation may cover.
        const val MIN_ROUNDS = 3
    }
}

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
    val length = minOf(settings.sessionLengthOf(TrainingMode.FLASHCARDS), ids.size * PRACTICE_MAX_ROUNDS)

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
