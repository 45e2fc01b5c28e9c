/*
 * Decides whether a card is answered by arranging word tiles or by typing, then builds, checks,
 * grades and hints a tile arrangement. tileWords and tileKey are the shared normalisation: every
 * comparison runs on keys, while the displayed text keeps its original form. tileDistractors pads
 * the bank with words from other items' answers, ranked by similarity. buildTileBank mixes those
 * words with the answer's words. checkTiles and nextWordHint both rest on align, an edit distance
 * over words. Every shuffle draws from the caller's Random, so a seeded Random gives a repeatable
 * bank.
 */
package xyz.velmelix.memo.feature.tiles.domain

import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.AnswerInput
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.InputMode
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.ItemText
import xyz.velmelix.memo.training.learning.LearningState

/** Below this many words the answer is the keyboard's job. */
const val MIN_TILE_WORDS = 2

/** In automatic mode, scores below this answer with tiles; at or above it, with the keyboard. */
const val AUTO_KEYBOARD_SCORE = 35.0

/**
 * Tile words are split on whitespace; punctuation around a word is not part of its tile,
 * and punctuation-only runs produce no tile at all.
 */
private val WHITESPACE = Regex("\\s+")

/** Straight and curly apostrophes name the same tile. */
private const val APOSTROPHES = "'’‘ʼ`"

/** Two lengths are close when the shorter is at least `1 - LENGTH_TOLERANCE` of the longer. */
private const val LENGTH_TOLERANCE = 0.4

/** A candidate within this many edits of an answer word counts as a near spelling. */
private const val SPELLING_DISTANCE = 2

/** A candidate sharing at least this many trailing characters with an answer word counts as similar. */
private const val SHARED_ENDING = 3

/** How many of the most similar seen words are shuffled together at the front of the distractors. */
const val TOP_TILE_CANDIDATES = 8

/** Up to this many tile mistakes still grade HARD rather than AGAIN. */
const val TILES_HARD_MISTAKES = 1

/** Base letter followed by its accented forms, one group per base letter. */
private const val DIACRITICS =
    "a:\u00e1\u00e0\u00e2\u00e4\u00e3\u00e5\u0101\u0103\u0105 c:\u00e7\u0107\u010d\u0109\u010b d:\u010f\u0111 e:\u00e9\u00e8\u00ea\u00eb\u0113\u0115\u0117\u0119\u011b g:\u011f\u011d\u0121\u0123 h:\u0125\u0127 i:\u00ed\u00ec\u00ee\u00ef\u012b\u012d\u012f\u0131 j:\u0135 k:\u0137 l:\u013a\u013c\u013e\u0140\u0142 n:\u00f1\u0144\u0146\u0148\u0149 o:\u00f3\u00f2\u00f4\u00f6\u00f5\u014d\u014f\u0151\u00f8 r:\u0155\u0157\u0159 s:\u015b\u015d\u015f\u0161\u0219 t:\u0165\u0163\u021b u:\u00fa\u00f9\u00fb\u00fc\u0169\u016b\u016d\u016f\u0171\u0173 w:\u0175 y:\u00fd\u00ff\u0177 z:\u017a\u017c\u017e"

/** Lowercase accented letter → its lowercase base letter. */
private val DIACRITIC_BASE: Map<Char, Char> = buildMap {
    // Each group is written as "base:accents", so group[0] is the base letter. Keys are lowercase
    // only, which is why foldDiacritics lowercases a character before looking it up.
    DIACRITICS.split(' ').forEach { group ->
        val base = group[0]
        // The substring skips the base letter and its colon.
        group.substring(2).forEach { put(it, base) }
    }
}

/**
 * `"Vater Mutter Kind (...) !"` → the words with surrounding punctuation stripped: the tiles a
 * learner arranges and the units the answer line is graded in.
 * Backs [usesTiles] and the hint.
 */
fun tileWords(text: String): List<String> =
    text.split(WHITESPACE)
        .map { it.trim { c -> !c.isLetterOrDigit() } }
        .filter { it.isNotEmpty() }

/** Arrangements of one word are choices; a keyboard finds them itself. */
fun usesTiles(answer: String): Boolean = tileWords(answer).size >= MIN_TILE_WORDS

/** Comparison key of a tile word: trimmed of punctuation, lowercased, with every form of an
 *  apostrophe made the same, so those forms are never a wrong tile to each other. */
fun tileKey(word: String): String =
    word.trim { !it.isLetterOrDigit() }.lowercase().map { if (it in APOSTROPHES) '\'' else it }.joinToString("")

/**
 * Decides whether a card is answered with tiles or the keyboard. Without tiles allowed it is
 * always the keyboard; an explicit mode wins; otherwise the score decides.
 */
fun resolveInput(
    mode: InputMode,
    score: Double,
    tilesAllowed: Boolean,
): AnswerInput =
    when {
        // Checked first, so a card that disallows tiles gets the keyboard even when the mode asks
        // for tiles.
        !tilesAllowed -> AnswerInput.KEYBOARD
        mode == InputMode.TILES -> AnswerInput.TILES
        mode == InputMode.KEYBOARD -> AnswerInput.KEYBOARD
        // Any mode other than TILES or KEYBOARD falls to the score: 34.9 gives tiles, while 35.0
        // and above give the keyboard.
        score < AUTO_KEYBOARD_SCORE -> AnswerInput.TILES
        else -> AnswerInput.KEYBOARD
    }

/** The answer's own words plus the distractors, shuffled so the answer words do not start
 *  the bank in their correct order. */
fun buildTileBank(
    answer: String,
    distractors: List<String>,
    random: Random,
): List<WordTile> {
    val answerWordCount = tileWords(answer).size
    // The answer words come first, so indices 0 until answerWordCount are exactly the answer's words
    // in order.
    val words = tileWords(answer) + distractors
    val answerOrder = words.indices.toList()
    var order = answerOrder.shuffled(random)
    var tries = 0
    // Reshuffles at most five more times while the bank would open with the whole answer in order.
    // A bank of one word cannot be reordered, so it is skipped.
    while (words.size > 1 && order.take(answerWordCount) == answerOrder.take(answerWordCount) && tries++ < 5) {
        order = answerOrder.shuffled(random)
    }
    // If reshuffling still left the answer words in order, swap the first two tiles.
    if (answerWordCount > 1 && order.take(answerWordCount) == answerOrder.take(answerWordCount)) {
        // Swapping the first two positions puts index 1 before index 0, which breaks the in-order
        // prefix.
        order = listOf(order[1], order[0]) + order.drop(2)
    }
    // Each tile is paired with its bank position, so repeated words still give distinct tiles.
    return order.mapIndexed { position, index -> WordTile(position, words[index]) }
}

/**
 * Distractor words taken from the answers of the other, non-suspended items in the set, never
 * one of the accepted answer's own words. Words of items already studied come first, ranked by
 * how much they resemble the answer; words of new items follow.
 */
fun tileDistractors(
    target: LearningItem,
    acceptedAnswers: List<String>,
    setItems: List<LearningItem>,
    progressById: Map<String, ItemProgress>,
    answerSide: (LearningItem) -> String,
    count: Int,
    random: Random,
): List<String> {
    // A count of zero or less means no distractors are wanted.
    if (count <= 0) return emptyList()
    // Words of every accepted answer are excluded, so no variant's word can appear as a wrong
    // tile.
    val answerKeys = acceptedAnswers.flatMap(::tileWords).map(::tileKey).toSet()
    // Similarity is measured only against the first accepted answer. It is an empty list when
    // there is none.
    val answerWords = tileWords(acceptedAnswers.firstOrNull().orEmpty()).map(::tileKey)
    // Keyed by tileKey, so a word appears once across both maps. Its first occurrence fixes its
    // surface form and its bucket.
    val seen = LinkedHashMap<String, String>()
    val fresh = LinkedHashMap<String, String>()
    for (item in setItems) {
        if (item.id == target.id) continue
        // An item with no progress entry counts as NEW, so its words go to the fresh bucket.
        val state = progressById.stateOf(item)
        if (state == LearningState.SUSPENDED) continue
        val bucket = if (state in SEEN_STATES) seen else fresh
        for (word in tileWords(answerSide(item))) {
            val key = tileKey(word)
            if (key.isNotEmpty() && key !in answerKeys &&
                !seen.containsKey(key) && !fresh.containsKey(key)
            ) bucket[key] = word
        }
    }
    // The most similar seen words are shuffled among themselves and come first, then the
    // remaining seen words, then the words of new items.
    val rankedSeen = seen.entries.shuffled(random)
        .sortedByDescending { (key, _) -> similarity(answerWords, key) }
        .map { (_, word) -> word }
    // The top candidates are shuffled again so their position does not reveal rank. For example,
    // with 20 seen words and a count of 5, the result is five of the eight highest-ranked words.
    return (rankedSeen.take(TOP_TILE_CANDIDATES).shuffled(random) + rankedSeen.drop(TOP_TILE_CANDIDATES) +
        fresh.entries.shuffled(random)
            .sortedByDescending { (key, _) -> similarity(answerWords, key) }
            .map { (_, word) -> word }).take(count)
}

/** Compares the chosen tiles with every accepted answer (or an empty one if there are none)
 *  and returns the check with the fewest mistakes. */
fun checkTiles(acceptedAnswers: List<String>, chosen: List<String>): TileCheck {
    val chosenKeys = chosen.map(::tileKey)
    // With no accepted answers, the expected list is empty, so every chosen tile counts against
    // it. On ties, minBy keeps the earliest variant.
    return acceptedAnswers.ifEmpty { listOf("") }.map { variant ->
        val expected = tileWords(variant)
        val alignment = align(expected.map(::tileKey), chosenKeys)
        // The alignment distance and the indices of the misplaced chosen tiles are recorded
        // against this variant's words.
        TileCheck(alignment.distance, expected, alignment.wrongChosen)
    }.minBy { it.mistakes }
}

/** Nothing chosen is AGAIN; a perfect arrangement is GOOD, or HARD if hints were used;
 *  up to [TILES_HARD_MISTAKES] mistakes is HARD; more is AGAIN. */
fun gradeTilesAnswer(check: TileCheck, chosenCount: Int, hintsUsed: Int): Grade =
    when {
        // An empty arrangement is AGAIN even if the expected list is empty too.
        chosenCount == 0 -> Grade.AGAIN
        check.mistakes == 0 -> if (hintsUsed == 0) Grade.GOOD else Grade.HARD
        // With TILES_HARD_MISTAKES at 1, one mistake gives HARD and two give AGAIN.
        check.mistakes <= TILES_HARD_MISTAKES -> Grade.HARD
        else -> Grade.AGAIN
    }

/** The next word to place: taken from the accepted answer that best matches the chosen tiles,
 *  at the first position the chosen tiles get wrong. Null when there is no answer or the
 *  arrangement is already complete. */
fun nextWordHint(acceptedAnswers: List<String>, chosen: List<String>): WordHint? {
    val chosenKeys = chosen.map(::tileKey)
    // Prefers the answer with the longest correct opening. Ties go to the smaller alignment
    // distance, which is negated so that the max picks it.
    val expected = acceptedAnswers.map(::tileWords)
        .maxWithOrNull(
            compareBy<List<String>>({ correctPrefix(it.map(::tileKey), chosenKeys) })
                .thenBy { -align(it.map(::tileKey), chosenKeys).distance },
        )
        ?: return null
    val expectedKeys = expected.map(::tileKey)
    // The index of the first wrong or missing tile. For expected "a b c" and chosen "a x", keep is
    // 1 and the hint is "b" at position 1.
    val keep = correctPrefix(expectedKeys, chosenKeys)
    if (keep == expectedKeys.size && chosenKeys.size == expectedKeys.size) return null
    // Also covers a correct arrangement followed by extra tiles: there is no word left to suggest.
    if (keep >= expected.size) return null
    return WordHint(keep, expected[keep])
}

/** For multi-word answers, allows one hard mistake per ten letters or digits, but never
 *  fewer than [base]. */
fun keyboardHardMistakes(expected: String, base: Int): Int {
    // A one-word answer gets exactly base.
    if (!usesTiles(expected)) return base
    val letters = expected.count(Char::isLetterOrDigit)
    // Integer division: 34 letters with a base of 1 gives max(1, 3) = 3.
    return max(base, letters / 10)
}

/** Replaces accented letters with their base letter, keeping the case. */
fun foldDiacritics(text: String): String = buildString(text.length) {
    for (c in text) {
        // An uppercase accented letter finds its entry through its lowercase form, and the base is
        // then uppercased again. Characters without an entry are kept unchanged.
        val base = DIACRITIC_BASE[c.lowercaseChar()]
        append(if (base == null) c else if (c.isUpperCase()) base.uppercaseChar() else base)
    }
}

/** How confusable [key] is with the answer words: 2 for a near spelling or a shared ending,
 *  1 more for a similar length. */
private fun similarity(answerWords: List<String>, key: String): Int {
    // The score ranges from 0 to 3. For answer "walking" and key "talking", the shared ending of 6
    // adds 2 and the equal lengths add 1, giving 3.
    var score = 0
    if (answerWords.any { ItemText.editDistance(it, key, SPELLING_DISTANCE) <= SPELLING_DISTANCE || commonSuffix(it, key) >= SHARED_ENDING }) score += 2
    if (answerWords.any { closeLength(it, key) }) score++
    return score
}

// Edit distance between word sequences where swapping two adjacent words counts as one edit;
// also collects the indices of chosen words that are out of place.
private fun align(expected: List<String>, chosen: List<String>): Alignment {
    // d[i][j] is the cost of turning the first i expected words into the first j chosen words. Row
    // 0 and column 0 count pure insertions and deletions.
    val d = Array(expected.size + 1) { IntArray(chosen.size + 1) }
    for (i in 0..expected.size) d[i][0] = i
    for (j in 0..chosen.size) d[0][j] = j
    for (i in 1..expected.size) for (j in 1..chosen.size) {
        val sub = if (expected[i - 1] == chosen[j - 1]) 0 else 1
        d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + sub)
        // An adjacent pair that is swapped costs one edit rather than two substitutions.
        if (i > 1 && j > 1 && expected[i - 1] == chosen[j - 2] && expected[i - 2] == chosen[j - 1]) {
            d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
        }
    }
    val marked = mutableSetOf<Int>()
    var i = expected.size
    var j = chosen.size
    // Walks back from the last cell, choosing a match first, then a swap, a substitution, an extra
    // chosen tile, and finally a missing expected word. Only the last of these marks nothing,
    // since it has no chosen index. For expected [a,b,c] and chosen [b,a,c], the distance is 1 and
    // the marked indices are {0,1}.
    while (i > 0 || j > 0) when {
        i > 0 && j > 0 && expected[i - 1] == chosen[j - 1] && d[i][j] == d[i - 1][j - 1] -> {
            i--; j--
        }
        i > 1 && j > 1 && expected[i - 1] == chosen[j - 2] && expected[i - 2] == chosen[j - 1] &&
            d[i][j] == d[i - 2][j - 2] + 1 -> {
            marked += j - 1; marked += j - 2; i -= 2; j -= 2
        }
        i > 0 && j > 0 && d[i][j] == d[i - 1][j - 1] + 1 -> {
            marked += j - 1; i--; j--
        }
        // When i reaches 0, d[0][j] equals j, so this branch consumes the remaining chosen words
        // and the loop ends.
        j > 0 && d[i][j] == d[i][j - 1] + 1 -> {
            marked += j - 1; j--
        }
        else -> i--
    }
    return Alignment(d[expected.size][chosen.size], marked)
}

/**
 * Counts how many leading words are equal, stopping at the first difference or at the end of the
 * shorter list.
 */
private fun correctPrefix(expected: List<String>, chosen: List<String>): Int {
    var n = 0
    while (n < expected.size && n < chosen.size && expected[n] == chosen[n]) n++
    return n
}

/**
 * Counts equal characters from the end, so "walking" and "talking" give 6.
 */
private fun commonSuffix(a: String, b: String): Int {
    var n = 0
    while (n < a.length && n < b.length && a[a.length - 1 - n] == b[b.length - 1 - n]) n++
    return n
}

/**
 * Lengths 4 and 5 give a ratio of 0.8 and are close; lengths 2 and 5 give 0.4 and are not. Two
 * empty strings are never close.
 */
private fun closeLength(a: String, b: String): Boolean {
    val longer = max(a.length, b.length)
    return longer > 0 && min(a.length, b.length).toDouble() / longer >= 1 - LENGTH_TOLERANCE
}

private fun Map<String, ItemProgress>.stateOf(item: LearningItem): LearningState =
    get(item.id)?.state ?: LearningState.NEW

/**
 * Any state outside this set, including NEW, puts an item's words in the fresh bucket.
 */
private val SEEN_STATES = setOf(LearningState.LEARNING, LearningState.REVIEW, LearningState.RELEARNING)
