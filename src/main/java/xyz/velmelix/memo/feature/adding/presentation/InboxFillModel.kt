/*
 * Wraps InboxFillState in Compose state so the screen recomposes on every change. Each user action
 * runs its callback before applying the matching pure transition. open must run first to load a
 * set's entries. Actions with no current entry do nothing.
 */
package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.training.LearningItemType

/** The Inbox press-through as plain, unit-testable state. Shared logic lives in
 * [InboxFillState]; this only threads the screen's side effects through it. */
class InboxFillModel(
    private val fill: (InboxEntry, String, LearningItemType) -> Boolean,
    private val delete: (InboxEntry) -> Unit,
    private val restore: (InboxEntry) -> Unit,
) {
    /**
     * Writable only here, so every change goes through these methods.
     */
    var state by mutableStateOf(InboxFillState())
        private set

    fun open(setId: String, entries: List<InboxEntry>) {
        state = inboxFillState(setId, entries)
    }

    fun changeTranslation(text: String) { state = state.copy(translation = text) }
    /**
     * Flips WORD to PHRASE; any other type becomes WORD.
     */
    fun toggleType() {
        state = state.copy(
            type = if (state.type == LearningItemType.WORD) LearningItemType.PHRASE
            else LearningItemType.WORD,
        )
    }

    /** The current entry saved; it leaves the pile only once [fill] succeeds. */
    fun save() {
        val current = state.current ?: return
        if (!state.canSave) return
        // A false from fill leaves the entry and the typed translation in place so the user can
        // retry.
        if (!fill(current, state.translation, state.type)) return
        state = state.removedCurrent(deleted = false)
    }

    fun later() { state = state.later() }
    fun delete() {
        val current = state.current ?: return
        // The delete callback runs before the state drops the entry, and its outcome is not
        // checked.
        delete.invoke(current)
        state = state.removedCurrent(deleted = true)
    }

    fun undoDelete() {
        // Only the most recent delete can be undone; a save or later clears it.
        val (_, entry) = state.lastDeleted ?: return
        restore(entry)
        // restore runs first, then the entry returns to its old place as the current card.
        state = state.restoredDeleted()
    }
}
