/*
 * Per-set item counts by type and learning state for display, plus a derived mastered share.
 */
package xyz.velmelix.memo.feature.sets.presentation

data class SetStatsUi(
    val total: Int = 0,
    val words: Int = 0,
    val phrases: Int = 0,
    val mastered: Int = 0,
    val learning: Int = 0,
    val dueToday: Int = 0,
    val new: Int = 0,
    val hard: Int = 0,
) {
    /**
     * Integer division truncates, so 2 mastered of 3 gives 66; a zero total yields 0 instead of
     * dividing by zero.
     */
    val masteredPercent: Int get() = if (total == 0) 0 else mastered * 100 / total
}
