/*
 * Pairs a word with an integer keep value as immutable data.
 */
package xyz.velmelix.memo.feature.tiles.domain

data class WordHint(
    val keep: Int,
    val word: String
)
