/*
 * Holds an integer distance and a set of wrong chosen indices; visible only within this file.
 */
package xyz.velmelix.memo.feature.tiles.domain

private class Alignment(
    val distance: Int,
    val wrongChosen: Set<Int>
)
