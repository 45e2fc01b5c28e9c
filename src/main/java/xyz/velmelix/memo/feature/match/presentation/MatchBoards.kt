/*
 * Groups item ids into Match boards and orders each board's column. planMatchBoards takes a
 * pairwise conflict test on ids, and matchConflict answers that question for two LearningItems.
 * shuffledColumn reorders a board's ids with a Random the caller owns.
 */
package xyz.velmelix.memo.feature.match.presentation

import kotlin.random.Random

import xyz.velmelix.memo.feature.training.presentation.answerVariants
import xyz.velmelix.memo.training.LearningItem

/** Largest number of items one Match board holds. */
const val MATCH_MAX_PAIRS = 6

/**
 * Splits a deck of item ids into Match boards.
 *
 * Even split: ceil(n/[maxPairs]) boards, none above [maxPairs] (10 → 5+5, 8 → 4+4, 13 → 5+4+4). Sizes
 * differ by at most 1 and the larger boards come first.
 *
 * Two items that [conflict] (or the same id twice) are never put on one board; the skipped item
 * stays pending and lands on a later board instead. Boards past the planned count take up to
 * [maxPairs] items.
 */
fun planMatchBoards(
    itemIds: List<String>,
    maxPairs: Int = MATCH_MAX_PAIRS,
    conflict: (String, String) -> Boolean = { _, _ -> false },
): List<List<String>> {
    require(maxPairs >= 1) { "maxPairs must be >= 1" }
    if (itemIds.isEmpty()) return emptyList()
    // Planned board count is ceil(n / maxPairs). For 13 ids with maxPairs 6 that is 3 boards, so
    // smallerSize is 4 and largerCount is 1, which gives sizes 5, 4 and 4. Because boardCount never
    // exceeds n, smallerSize is at least 1.
    val boardCount = (itemIds.size + maxPairs - 1) / maxPairs
    val smallerSize = itemIds.size / boardCount
    val largerCount = itemIds.size % boardCount // first `largerCount` boards hold smallerSize + 1
    val unused = itemIds.toMutableList()
    val boards = mutableListOf<List<String>>()
    var index = 0
    while (unused.isNotEmpty()) {
        // Once the planned boards are used up, boards left over from conflict skips may take up to
        // maxPairs items.
        val size = if (index < boardCount) smallerSize + (if (index < largerCount) 1 else 0) else maxPairs
        val boardIds = mutableListOf<String>()
        // Taken ids are removed through the iterator, so skipped ids keep their input order for
        // the next board.
        val iterator = unused.listIterator()
        while (iterator.hasNext() && boardIds.size < size) {
            val next = iterator.next()
            // The first id always fits an empty board, so each pass removes at least one id and
            // the outer loop ends.
            if (boardIds.none { it == next || conflict(it, next) }) {
                boardIds += next
                iterator.remove()
            }
        }
        boards.add(boardIds)
        index++ // a board may stay below size when conflicts skip items; those go to later boards
    }
    return boards
}

/**
 * True when two items can't share a board: same id, fronts equal ignoring case and surrounding
 * whitespace, or the answer variants of their backs overlap ignoring case.
 */
fun matchConflict(a: LearningItem, b: LearningItem): Boolean {
    if (a.id == b.id) return true
    if (a.front.trim().equals(b.front.trim(), ignoreCase = true)) return true
    // A set of a's lowercased variants lets each variant of b be checked with one lookup.
    val backs = answerVariants(a.back, a.type).map { it.lowercase() }.toHashSet()
    return answerVariants(b.back, b.type).any { it.lowercase() in backs }
}

/**
 * Shuffles a column; when the shuffle returns the original order, the first item is moved to the
 * end so the order differs from [ids]. The caller supplies the [Random]. A column with fewer than
 * two items is returned as is.
 */
fun shuffledColumn(ids: List<String>, random: Random): List<String> {
    if (ids.size < 2) return ids
    val shuffled = ids.shuffled(random)
    // Rotating by one breaks the identity order. For example, [a, b] shuffled back to [a, b]
    // becomes [b, a].
    return if (shuffled == ids) shuffled.drop(1) + shuffled.first() else shuffled
}
