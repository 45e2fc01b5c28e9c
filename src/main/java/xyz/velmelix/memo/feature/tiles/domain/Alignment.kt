/*
 * Holds an integer distance and a set of wrong chosen indices; visible only within this module.
 */
package xyz.velmelix.memo.feature.tiles.domain

internal class Alignment(
    val distance: Int,
    val wrongChosen: Set<Int>
)
