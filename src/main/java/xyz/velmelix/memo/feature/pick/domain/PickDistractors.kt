/*
 * Chooses wrong-answer options for a multiple-choice card from the other items in its set.
 * pickDistractors drops the target, suspended items and anything pickAmbiguous flags, then splits
 * the rest into seen and unseen pools by progress state. Each pool is ranked with pickSimilarity,
 * which scores type match, spelling or ending closeness and length closeness using answerKey and
 * commonSuffix. One Random drives both tie shuffling and sampling among the top seen candidates,
 * so a seeded generator gives repeatable picks.
 */
package xyz.velmelix.memo.feature.pick.domain

import kotlin.random.Random
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.ItemText
import xyz.velmelix.memo.training.learning.LearningState

/** States whose answers the user has actually seen — the strong pool. */
private val SEEN_STATES = setOf(
    LearningState.LEARNING,
    LearningState.REVIEW,
    LearningState.RELEARNING,
)

/**
 * How many of the best-ranked seen candidates are shuffled before picking, so
 * the same card doesn't always draw the same options.
 */
const val TOP_CANDIDATES = 8

/** Maximum edit distance for two answers to count as similarly spelled. */
private const val SPELLING_DISTANCE = 2

/** Minimum common suffix length for two answers to count as sharing an ending. */
private const val SHARED_ENDING = 3

/** Allowed relative length difference for two answers to count as close in length. */
private const val LENGTH_TOLERANCE = 0.4

/**
 * Pick [count] distractor options for [target] from the rest of its set. When
 * [reversed] the options are compared by their fronts instead of backs.
 *
 * Candidates are ranked by [pickSimilarity], but the pick isn't deterministic:
 * ties are shuffled and the head of the ranking is sampled randomly.
 *
 * Two pools: answers the user has SEEN (learning/review/relearning) are used
 * first; suspended cards are skipped entirely, and the remaining cards are
 * only used when seen cards can't fill the choice.
 */
fun pickDistractors(
    target: LearningItem,
    setItems: List<LearningItem>,
    progressById: Map<String, ItemProgress>,
    count: Int,
    reversed: Boolean,
    random: Random,
): List<LearningItem> {
    // A zero or negative count returns before any filtering or ranking.
    if (count <= 0) return emptyList()

    // Items with no progress entry count as NEW, so they land in the fresh pool.
    fun stateOf(item: LearningItem): LearningState =
        progressById[item.id]?.state ?: LearningState.NEW

    /** Shuffled (random tie position), then ranked by similarity descending. */
    fun ranked(items: List<LearningItem>): List<LearningItem> =
        items.shuffled(random).sortedByDescending { pickSimilarity(target, it, reversed) }

    val eligible = setItems.filter { item ->
        item.id != target.id &&
            stateOf(item) != LearningState.SUSPENDED &&
            !pickAmbiguous(target, item)
    }
    // Anything not LEARNING, REVIEW or RELEARNING, including NEW, goes to fresh.
    val (seen, fresh) = eligible.partition { stateOf(it) in SEEN_STATES }

    val result = mutableListOf<LearningItem>()
    fun tryAdd(candidate: LearningItem) {
        // Candidates are checked against options already chosen as well as the target, so two
        // candidates sharing an answer can't both appear; the first one tried wins. Once count is
        // reached the rest are ignored, and the result can be shorter than count when both pools
        // together run out.
        if (result.size < count && result.none { pickAmbiguous(it, candidate) }) {
            result += candidate
        }
    }
    // Seen pool first: the most similar candidates in random order, then the
    // rest in ranked order.
    val seenRanked = ranked(seen)
    // With 12 seen items, the 8 highest scorers are tried in random order, then items 9 to 12 in
    // score order.
    seenRanked.take(TOP_CANDIDATES).shuffled(random).forEach(::tryAdd)
    seenRanked.drop(TOP_CANDIDATES).forEach(::tryAdd)
    // Leftover slots from the remaining not-yet-seen cards, same ranking.
    ranked(fresh).forEach(::tryAdd)
    return result
}

/**
 * True when two items must never compete against each other: same id, same
 * normalized front, or any overlapping accepted answer.
 */
fun pickAmbiguous(a: LearningItem, b: LearningItem): Boolean {
    if (a.id == b.id) return true
    if (ItemText.normalize(a.front) == ItemText.normalize(b.front)) return true
    val variantsA = ItemText.variants(a.back, a.type)
    // One shared accepted answer is enough to mark the pair as ambiguous.
    return ItemText.variants(b.back, b.type).any { it in variantsA }
}

/**
 * Heuristic closeness of two items as distractors; higher = better. Scores
 * same type, spelling distance or shared ending, and length closeness.
 */
fun pickSimilarity(target: LearningItem, candidate: LearningItem, reversed: Boolean): Int {
    val a = answerKey(target, reversed)
    val b = answerKey(candidate, reversed)
    var score = 0
    // Type outweighs the other two scores combined: a same-type item with nothing else scores 4,
    // above a different-type item matching both other tests at 3; the maximum is 7.
    if (candidate.type == target.type) score += 4
    // Counts answers within 2 edits or whose last 3 characters match.
    if (ItemText.editDistance(a, b, limit = SPELLING_DISTANCE) <= SPELLING_DISTANCE ||
        commonSuffix(a, b) >= SHARED_ENDING
    ) score += 2
    val shorter = minOf(a.length, b.length)
    val longer = maxOf(a.length, b.length)
    // Lengths 4 and 6 give 0.67 and earn the point; 2 and 5 give 0.4 and don't; longer > 0 avoids
    // dividing when both keys are empty.
    if (longer > 0 && shorter.toDouble() / longer >= 1 - LENGTH_TOLERANCE) score += 1
    return score
}

/**
 * The string an item is judged by: its normalized front when [reversed],
 * otherwise its first answer variant or, failing that, its normalized back.
 */
private fun answerKey(item: LearningItem, reversed: Boolean): String =
    if (reversed) {
        ItemText.normalize(item.front)
    } else {
        // If variants yields no entries, the normalized back is used instead.
        ItemText.variants(item.back, item.type).firstOrNull() ?: ItemText.normalize(item.back)
    }

private fun commonSuffix(a: String, b: String): Int {
    var n = 0
    // Walks backward from both ends until a mismatch or the shorter string runs out; "running" and
    // "singing" share "ing", giving 3.
    while (n < a.length && n < b.length && a[a.length - 1 - n] == b[b.length - 1 - n]) n++
    return n
}
