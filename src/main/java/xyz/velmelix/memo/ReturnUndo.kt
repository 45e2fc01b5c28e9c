/*
 * Undo data for reverting a return. Ended restores the earlier return record, which may be null,
 * and Spread restores the earlier list of per-item progress.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.returning.ReturnRecord

/**
 * What "undo" puts back when a return is reverted.
 */
internal sealed interface ReturnUndo {
    data class Ended(val previous: ReturnRecord?) : ReturnUndo
    data class Spread(val previous: List<ItemProgress>) : ReturnUndo
}
