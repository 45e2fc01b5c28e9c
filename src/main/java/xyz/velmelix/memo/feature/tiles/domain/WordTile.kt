/*
 * A tile's text with an integer id; equality compares both fields.
 */
package xyz.velmelix.memo.feature.tiles.domain

data class WordTile(
    val id: Int,
    val text: String
)
