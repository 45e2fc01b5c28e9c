package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.Immutable
import xyz.velmelix.memo.feature.adding.domain.AddedBatch

/** One entry of the quick-add “undo last” row. */
@Immutable
data class QuickAddChip(
    /** For display, e.g. “bank — берег”. */
    val label: String,
    val toInbox: Boolean,
    val batch: AddedBatch,
)
