/*
 * Bundles one set's identity, stats, per-filter counts, item rows and references to sets into a
 * single immutable snapshot for the screen.
 *
 * Builds the screen state for one learning set. Each item is paired with its stored progress, or a
 * new ItemProgress when none exists, to make a row. The rows then feed the set statistics, the
 * per-filter counts and the filtered, searched list of visible items. The due-today count depends
 * on the day offsets that nextInDays gives each row.
 */
package xyz.velmelix.memo.feature.sets.presentation

import xyz.velmelix.memo.core.text.daysBetween
import xyz.velmelix.memo.feature.dashboard.presentation.titleOrNull
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningSet
import xyz.velmelix.memo.training.learning.LearningState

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

fun buildSetUiState(
    set: LearningSet,
    allSets: List<LearningSet>,
    activeSetId: String,
    setItems: List<LearningItem>,
    progressById: Map<String, ItemProgress>,
    nowMillis: Long,
    filter: ItemFilter,
    query: String,
): SetUiState {
    val rows =
        setItems.map { item ->
            val progress =
                progressById[item.id]
                    ?: ItemProgress(item.id)
            ItemRowUi(
                id = item.id,
                front = item.front,
                back = item.back,
                isPhrase = item.type == LearningItemType.PHRASE,
                state = progress.state,
                score = progress.score,
                nextInDays = nextInDays(progress, nowMillis),
            )
        }

    val stats =
        SetStatsUi(
            total = rows.size,
            words = rows.count { !it.isPhrase },
            phrases = rows.count { it.isPhrase },
            mastered = rows.count { it.state == LearningState.REVIEW },
            learning = rows.count { it.state.inWorkingSet },
            dueToday = rows.count { it.state == LearningState.REVIEW && it.nextInDays == 0L },
            new = rows.count { it.state == LearningState.NEW },
            hard = rows.count { it.score < 0.0 },
        )

    // The query is trimmed, so a query of only spaces shows every row that passes the filter.
    // Matching ignores case and checks either side of the item.
    val needle = query.trim()
    val visible =
        rows.filter { row ->
            filter.matches(row.state, row.score) &&
                (needle.isEmpty() ||
                    row.front.contains(needle, ignoreCase = true) ||
                    row.back.contains(needle, ignoreCase = true))
        }

    return SetUiState(
        setId = set.id,
        title = set.titleOrNull(),
        isActive = set.id == activeSetId,
        isDefault = set.isDefault,
        language = set.language,
        stats = stats,
        filterCounts = ItemFilter.entries.associateWith { f -> rows.count { r -> f.matches(r.state, r.score) } },
        rows = visible,
        sets = allSets.map { SetRefUi(it.id, it.titleOrNull()) },
    )
}

// Days until the item is due; 0 while still being learned, null when not scheduled.
fun nextInDays(progress: ItemProgress, nowMillis: Long): Long? {
    // The when has no else branch, so adding a LearningState value forces a change here.
    return when (progress.state) {
        LearningState.LEARNING, LearningState.RELEARNING -> 0L
        // A negative day difference (a due time already passed) becomes 0, so the item counts as
        // due today. A missing due time gives null.
        LearningState.REVIEW -> progress.dueAtMillis?.let { due -> daysBetween(nowMillis, due).coerceAtLeast(0L) }
        LearningState.NEW, LearningState.SUSPENDED -> null
    }
}
