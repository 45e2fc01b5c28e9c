/*
 * Prepares the string that answer checking compares, optionally with punctuation and quotes
 * stripped, and keeps a parallel list giving each kept character's index in the source. Every
 * character appended to the text is paired with exactly one position, so both always have the same
 * length.
 */
package xyz.velmelix.memo.feature.training.presentation

import kotlin.text.CharCategory
import kotlin.text.category

/**
 * The text being compared during checking, together with a map of positions back to its source.
 *
 * With "ignore punctuation" on, checking happens on a *stripped* version (punctuation and quotes
 * removed); [of] stores for each character of the stripped text the index of the source character
 * it represents, so diff ranges can be mapped back to the original string.
 */
internal class CheckText(val text: String, val positions: List<Int>) {

    companion object {
        private const val APOSTROPHES = "'\u2019\u2018\u02bc`"

        /** The text to check plus a position map; [ignorePunctuation] drops punctuation. */
        fun of(source: String, ignorePunctuation: Boolean): CheckText {
            // Identity map: position k points at source index k.
            if (!ignorePunctuation) return CheckText(source, source.indices.toList())
            val out = StringBuilder()
            val positions = mutableListOf<Int>()
            // A run of whitespace and punctuation leaves a *single* space (an empty "example () story"
            // collapses into one separator), and the position map points it at the first dropped character.
            // Apostrophes are dropped without leaving a space.
            var pendingSpace = -1
            source.forEachIndexed { i, c ->
                when {
                    // Checked before isPunct, so an apostrophe neither leaves a space nor ends a
                    // pending separator: "don't" becomes "dont".
                    c in APOSTROPHES -> Unit
                    c.isWhitespace() || isPunct(c) -> if (pendingSpace < 0) pendingSpace = i
                    else -> {
                        // Leading separators are dropped because out is still empty, and a
                        // trailing run is never flushed, so the result has no edge spaces; e.g.
                        // "a, b" gives "a b" with positions [0, 1, 3].
                        if (pendingSpace >= 0 && out.isNotEmpty()) {
                            out.append(' ')
                            positions.add(pendingSpace)
                        }
                        pendingSpace = -1
                        out.append(c)
                        positions.add(i)
                    }
                }
            }
            return CheckText(out.toString(), positions)
        }

        /**
         * Punctuation and surrounding quotes/brackets — by Unicode category, not a hand-written
         * list, so any typographic mark counts. Symbols ($, €, +, …) are not punctuation and survive.
         */
        private fun isPunct(c: Char): Boolean = when (c.category) {
            // Characters in any other category fall through to false and are kept like letters.
            CharCategory.CONNECTOR_PUNCTUATION, // _
            CharCategory.DASH_PUNCTUATION, // - ‒ – — ―
            CharCategory.START_PUNCTUATION, // ( [ { 《
            CharCategory.END_PUNCTUATION, // ) ] } 》
            CharCategory.INITIAL_QUOTE_PUNCTUATION, // « ‘ “
            CharCategory.FINAL_QUOTE_PUNCTUATION, // » ’ ”
            CharCategory.OTHER_PUNCTUATION, // . , ! ? ; : / @ # % …
            -> true
            else -> false
        }
    }
}
