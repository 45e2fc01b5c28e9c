/*
 * Immutable value grouping three doubles: current recall, stability in days, difficulty.
 */
package xyz.velmelix.memo.feature.sets.presentation

data class MemoryUi(
    val recallNow: Double,
    val stabilityDays: Double,
    val difficulty: Double,
)
