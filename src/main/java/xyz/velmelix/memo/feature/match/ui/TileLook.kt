/*
 * Groups the colors a tile is drawn with, plus an optional border color and its integer width,
 * into one internal value.
 */
package xyz.velmelix.memo.feature.match.ui

internal data class TileLook(
        val container: androidx.compose.ui.graphics.Color,
        val border: androidx.compose.ui.graphics.Color?,
        val borderWidth: Int,
        val content: androidx.compose.ui.graphics.Color,
        val keyContainer: androidx.compose.ui.graphics.Color,
        val keyContent: androidx.compose.ui.graphics.Color,
)
