/*
 * Keeps the quick-add sheet state as Compose state and replaces it on each action. open picks the
 * target set, and changeText edits the draft and clears any hint. submit plans the draft, then
 * either shows a hint or calls onAdd and records an undo chip. undo passes a chip's batch to
 * onUndo and drops that chip.
 */
package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import xyz.velmelix.memo.feature.adding.domain.AddChanges
import xyz.velmelix.memo.feature.adding.domain.AddedBatch

/**
 * Drives the quick-add single-word sheet: one line edits, plans, and writes straight into the
 * chosen set (or the inbox). Recent adds are kept as chips that can be undone.
 */
class QuickAddModel(
    private val env: PasteEnvironment,
    private val onAdd: (AddChanges) -> AddedBatch,
    private val onUndo: (AddedBatch) -> Unit,
) {
    var state by mutableStateOf(QuickAddState())
        private set

    /** Retargets the sheet at [setId]; same-set reopen keeps the hint and the undo chips. */
    fun open(setId: String) {
        // Switching to another set starts from a fresh state, dropping text, hint and chips.
        if (setId != state.setId) state = QuickAddState(setId = setId)
    }

    fun changeText(text: String) {
        state = state.copy(text = text, hint = null)
    }

    /** Parses the draft; on success adds it and clears the text for the next word. */
    fun submit(merge: Boolean = false) {
        when (val plan = planQuickAdd(state.text, state.setId, env, merge)) {
            QuickAddPlan.Nothing -> state = state.copy(hint = null)
            is QuickAddPlan.Hint -> state = state.copy(hint = plan.hint)
            is QuickAddPlan.Add -> {
                val batch = onAdd(plan.changes)
                val chip = QuickAddChip(
                    label = plan.row.back?.let { "${plan.row.front} — $it" } ?: plan.row.front,
                    toInbox = plan.toInbox,
                    batch = batch,
                )
                // The newest chip goes first and the list is capped at QUICK_ADD_CHIPS, so a
                // seventh add drops the oldest chip.
                state = state.copy(
                    text = "",
                    hint = null,
                    recent = (listOf(chip) + state.recent).take(QUICK_ADD_CHIPS),
                )
            }
        }
    }

    /** Hint action: submits again, merging the translations into the existing word. */
    fun mergeTranslations() = submit(merge = true)

    /** Undoes what [chip] added, if it is still among the recent chips. */
    fun undo(chip: QuickAddChip) {
        // A chip already undone or pushed out of the list is ignored, so undoing the same chip
        // twice calls onUndo once.
        if (chip !in state.recent) return
        onUndo(chip.batch)
        state = state.copy(recent = state.recent - chip)
    }
}
