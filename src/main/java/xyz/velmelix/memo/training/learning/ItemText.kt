/*
 * Compares learning-item text. Normalize trims and lowercases. Tokens splits text into words.
 * Variants splits an answer into alternative normalized forms. Similar combines these with a
 * capped edit distance to decide whether two different items could be confused.
 */
package xyz.velmelix.memo.training.learning

import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import kotlin.math.abs

object ItemText {
    fun normalize(text: String): String = text.trim().lowercase()

    fun tokens(text: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        fun flush() {
            // Apostrophes stay inside a token but are stripped from its ends, so "don't" stays
            // whole while "'hi'" becomes "hi".
            val token = current.toString().trim('\'', '\u2019')
            if (token.isNotEmpty()) result += token
            current.clear()
        }
        for (ch in text.lowercase()) {
            if (ch.isLetterOrDigit() || ch == '\'' || ch == '\u2019') current.append(ch) else flush()
        }
        flush()
        return result
    }

    fun variants(text: String, type: LearningItemType = LearningItemType.WORD): Set<String> {
        // Words also split on commas and slashes, so "cat, kitty" gives two variants. Other types
        // split only on ';' and '|', which keeps commas inside phrases.
        val separators = if (type == LearningItemType.WORD) charArrayOf(',', ';', '/', '|') else charArrayOf(';', '|')
        return text.split(*separators).map(::normalize).filter { it.isNotEmpty() }.toSet()
    }

    fun similar(a: LearningItem, b: LearningItem): Boolean {
        // An item is never similar to itself, even though its texts match.
        if (a.id == b.id) return false
        val aFront = normalize(a.front)
        val bFront = normalize(b.front)
        if (aFront == bFront) return true
        val bBacks = variants(b.back, b.type)
        // Sharing any one back variant is enough: backs "cat/kitty" and "kitty" match.
        if (variants(a.back, a.type).any(bBacks::contains)) return true
        if (a.type != LearningItemType.WORD || b.type != LearningItemType.WORD) return false
        val shorter = minOf(aFront.length, bFront.length)
        // Fronts shorter than 3 never match by spelling. Lengths 3 to 5 allow 1 edit and longer
        // ones allow 2, so "house" and "horse" (distance 1) match.
        if (shorter < 3) return false
        val limit = if (shorter <= 5) 1 else 2
        return editDistance(aFront, bFront, limit) <= limit
    }

    /** Levenshtein distance capped at limit + 1, stopping early once every row exceeds the limit. */
    fun editDistance(a: String, b: String, limit: Int): Int {
        if (abs(a.length - b.length) > limit) return limit + 1
        var previous = IntArray(b.length + 1) { it }
        var current = IntArray(b.length + 1)
        for (i in 1..a.length) {
            current[0] = i
            var rowMin = current[0]
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                current[j] = minOf(previous[j] + 1, current[j - 1] + 1, previous[j - 1] + cost)
                rowMin = minOf(rowMin, current[j])
            }
            // Row minimums never decrease, so the final distance must exceed the limit too.
            if (rowMin > limit) return limit + 1
            // Swapping the two rows reuses both arrays instead of allocating per row.
            val t = previous
            previous = current
            current = t
        }
        return minOf(previous[b.length], limit + 1)
    }
}
