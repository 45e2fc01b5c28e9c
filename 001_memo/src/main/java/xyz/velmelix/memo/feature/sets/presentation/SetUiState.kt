/*
 * Bundles one set's identity, stats, per-filter counts, item rows and references to sets into a
 * single immutable snapshot for the screen.
 */
package xyz.velmelix.memo.feature.sets.presentation

/** Everything the single-set screen needs. */
data class SetUiState(
    val setId: String,
    val title: String?,
    val isActive: Boolean,
    val isDefault: Boolean,
    val language: String?,
    val stats: SetStatsUi,
    val filterCounts: Map<ItemFilter, Int>,
    val rows: List<ItemRowUi>,
    val sets: List<SetRefUi>,
) {
    /**
     * Emptiness is read from stats.total alone, independent of how many entries rows or
     * filterCounts hold.
     */
    val isEmpty: Boolean get() = stats.total == 0
}
