/*
 * Records a check's mistake count, expected strings and wrong positions.
 */
package xyz.velmelix.memo.feature.tiles.domain

data class TileCheck(
    val mistakes: Int,
    val expected: List<String>,
    val wrongPositions: Set<Int>
) {
    /**
     * Exact only when mistakes is zero; a negative count is not exact.
     */
    val isExactMatch: Boolean get() = mistakes == 0
}
