/*
 * Holds the whole set screen as one Compose-observed SetScreenState, and every action replaces it
 * with a modified copy. Item lists are read through items and written through saveItems. Progress,
 * sets, renames and languages go through LearningService, and onSetsChanged is called after
 * set-level changes. Item deletes and suspend toggles record a one-step Undo, which survives only
 * while the latest message is undoable. Progress is not kept in state, so changes to it bump
 * revision instead.
 */
package xyz.velmelix.memo.feature.sets.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import xyz.velmelix.memo.core.ui.text.UiText
import xyz.velmelix.memo.core.ui.text.uiText
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.status_dont_learn
import xyz.velmelix.memo.resources.status_item_added
import xyz.velmelix.memo.resources.status_item_deleted
import xyz.velmelix.memo.resources.status_item_saved
import xyz.velmelix.memo.resources.status_learn_again
import xyz.velmelix.memo.resources.status_progress_reset
import xyz.velmelix.memo.resources.status_set_deleted
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningService
import xyz.velmelix.memo.training.learning.LearningSet
import xyz.velmelix.memo.training.learning.LearningState
import xyz.velmelix.memo.training.learning.RenameSetResult

/**
 * The UI-free core of the set screen: filter, search, item selection, the
 * editor and set dialogs and their side effects run here against the shared
 * learning store; the Compose screen only renders [state] and forwards gestures.
 */
internal class SetScreenModel(
    private val learning: LearningService,
    private val items: () -> List<LearningItem>,
    private val saveItems: (List<LearningItem>) -> Unit,
    private val onSetsChanged: () -> Unit,
) {

    /**
     * The setter is private, so only this model's methods can replace the state, and each
     * replacement is a copy.
     */
    var state by mutableStateOf(SetScreenState())
        private set

    /** Bumped whenever progress changes underneath the screen so it re-reads it. */
    var revision by mutableStateOf(0)
        private set

    /** The one-step undo offered with the last message. */
    private var undo: Undo? = null

    /**
     * Pre-incremented in show, so the first message gets 1 and every later message gets a distinct
     * number, even when its text repeats.
     */
    private var messageCounter = 0L

    /** The opened set, else the active one, else an empty default set. */
    fun currentSet(): LearningSet {
        // Read once so that both lookups use the same list. If state.setId names a set that no
        // longer exists, the lookup falls through to the active set.
        val sets = learning.sets()
        return sets.firstOrNull { it.id == state.setId }
            ?: sets.firstOrNull { it.id == learning.activeSetId }
            ?: LearningSet(LearningSet.DEFAULT_SET_ID, "", 0L)
    }

    /**
     * Filters by the resolved set rather than state.setId, so a null setId yields the active set's
     * items.
     */
    fun setItems(): List<LearningItem> {
        val id = currentSet().id
        return items().filter { it.setId == id }
    }

    /** Resets the screen onto another set with fresh filter and search. */
    fun open(setId: String?) {
        // Selection and dialog are cleared too, so nothing from the previous set stays open.
        state = state.copy(
            setId = setId,
            filter = ItemFilter.ALL,
            query = "",
            selectedItemId = null,
            dialog = null,
        )
    }

    fun selectFilter(filter: ItemFilter) {
        state = state.copy(filter = filter)
    }

    fun search(query: String) {
        state = state.copy(query = query)
    }

    fun selectItem(itemId: String?) {
        state = state.copy(selectedItemId = itemId)
    }

    fun dismissDialog() {
        state = state.copy(dialog = null)
    }

    fun openAdd() {
        state = state.copy(dialog = SetDialog.Editor(ItemForm()))
    }

    fun openEdit(itemId: String) {
        // An unknown id is ignored and leaves any current dialog unchanged.
        val item = items().firstOrNull { it.id == itemId } ?: return
        state = state.copy(dialog = SetDialog.Editor(ItemForm.edit(item)))
    }

    fun updateForm(form: ItemForm) {
        // Ignored unless the editor is open, so a late form update cannot reopen a closed editor
        // or replace another dialog.
        if (state.dialog is SetDialog.Editor) {
            state = state.copy(dialog = SetDialog.Editor(form))
        }
    }

    /**
     * Validates and writes the editor's item. "Add another" keeps the editor open
     * with the type kept for the next item; otherwise the editor closes.
     */
    fun saveForm() {
        // Does nothing without an open editor. validate receives the current set id and that set's
        // items.
        val form = (state.dialog as? SetDialog.Editor)?.form ?: return
        when (val result = form.validate(currentSet().id, setItems())) {
            is ItemForm.Result.Invalid -> updateForm(result.form)

            is ItemForm.Result.Valid -> {
                val item = result.item
                val all = items()
                if (form.isNew) {
                    // A new item goes to the end of the full list. Any item with the same id is
                    // removed first, so the id never appears twice.
                    saveItems(all.filterNot { it.id == item.id } + item)
                    show(uiText(Res.string.status_item_added, item.front))
                    state = state.copy(
                        dialog = if (form.addAnother) {
                            // Only type and typePicked carry over, so the next blank form starts
                            // with the type just used.
                            SetDialog.Editor(ItemForm(type = form.type, typePicked = form.typePicked))
                        } else {
                            null
                        },
                    )
                } else {
                    // Replaces the item in place and keeps the list order. If the id is gone, the
                    // list is saved unchanged.
                    saveItems(all.map { if (it.id == item.id) item else it })
                    show(uiText(Res.string.status_item_saved, item.front))
                    state = state.copy(dialog = null)
                }
            }
        }
    }

    fun deleteItem(itemId: String) {
        val all = items()
        // The index is a position in the full list across all sets, so undo can reinsert the item
        // at the same spot.
        val index = all.indexOfFirst { it.id == itemId }
        if (index < 0) return
        val item = all[index]
        // Progress is captured before removal and is null when the item had none. This method does
        // not touch the item's progress.
        undo = Undo.Deleted(item, index, learning.progress()[itemId])
        saveItems(all.filterNot { it.id == itemId })
        // Clears the selection only when it pointed at the deleted item.
        if (state.selectedItemId == itemId) {
            state = state.copy(selectedItemId = null)
        }
        // Passing true keeps the undo just recorded; otherwise show would drop it.
        show(uiText(Res.string.status_item_deleted, item.front), true)
    }

    /** Toggles the item's SUSPENDED learning state. */
    fun toggleSuspend(itemId: String) {
        val item = items().firstOrNull { it.id == itemId } ?: return
        // An item with no progress entry counts as not suspended, so the toggle suspends it.
        val suspended = learning.progress()[itemId]?.state == LearningState.SUSPENDED
        // Both calls return the prior ItemProgress, which undo later restores.
        val previous = if (suspended) learning.unsuspend(itemId) else learning.suspend(itemId)
        undo = Undo.Progress(previous)
        // Tells the screen to re-read progress, which state does not hold.
        revision++
        val resource = if (suspended) Res.string.status_learn_again else Res.string.status_dont_learn
        show(uiText(resource, item.front), true)
    }

    fun undo() {
        // Works at most once per recorded action, because undo is cleared at the end.
        val last = undo ?: return
        when (last) {
            is Undo.Deleted -> {
                val all = items().toMutableList()
                // Guards against a shorter list: with index 5 and 3 items left, the item is
                // inserted at 3, the end.
                all.add(last.index.coerceAtMost(all.size), last.item)
                saveItems(all)
                // Progress is restored only if the item had some when it was deleted.
                last.progress?.let { learning.restore(it) }
            }

            is Undo.Progress -> learning.restore(last.previous)
        }
        undo = null
        // Bumped for both kinds of undo, since either may change progress.
        revision++
    }

    fun openRename() {
        state = state.copy(dialog = SetDialog.Rename(currentSet().name))
    }

    fun updateRename(name: String) {
        if (state.dialog is SetDialog.Rename) {
            state = state.copy(dialog = SetDialog.Rename(name))
        }
    }

    fun confirmRename() {
        val dialog = state.dialog as? SetDialog.Rename ?: return
        // Any result other than OK is kept in the dialog, so the screen can show it while the user
        // edits the name and retries.
        when (val result = learning.renameSet(currentSet().id, dialog.name)) {
            RenameSetResult.OK -> {
                state = state.copy(dialog = null)
                onSetsChanged()
            }

            else -> state = state.copy(dialog = dialog.copy(error = result))
        }
    }

    fun openLanguage() {
        // Starts from the set's current language, which may be null.
        state = state.copy(dialog = SetDialog.Language(currentSet().language))
    }

    fun selectLanguage(tag: String?) {
        if (state.dialog is SetDialog.Language) {
            state = state.copy(dialog = SetDialog.Language(tag))
        }
    }

    fun confirmLanguage() {
        val dialog = state.dialog as? SetDialog.Language ?: return
        learning.setLanguage(currentSet().id, dialog.selected)
        state = state.copy(dialog = null)
        onSetsChanged()
    }

    /** The built-in default set cannot be deleted. */
    fun openDeleteSet() {
        if (!currentSet().isDefault) {
            state = state.copy(dialog = SetDialog.DeleteSet)
        }
    }

    /** The set to activate after deleting the current one: one with items first, else the default set. */
    fun nextActiveSet(): LearningSet? {
        val current = currentSet().id
        // The ids of sets that own at least one item.
        val withItems = items().mapTo(HashSet()) { it.setId }
        val others = learning.sets().filter { it.id != current }
        // Returns null when no other set has items and the default set is the current one.
        return others.firstOrNull { it.id in withItems } ?: others.firstOrNull { it.isDefault }
    }

    fun confirmDeleteSet() {
        val set = currentSet()
        if (set.isDefault) return
        // nextActiveSet runs before deletion, while the current set still exists to be excluded.
        learning.deleteSet(set.id, nextActiveSet()?.id)
        undo = null
        // A null setId makes currentSet fall back to the active set chosen by deleteSet.
        state = state.copy(
            setId = null,
            filter = ItemFilter.ALL,
            query = "",
            selectedItemId = null,
            dialog = null,
        )
        onSetsChanged()
        // set was captured before deletion, so its name is still available for the message.
        show(uiText(Res.string.status_set_deleted, set.name))
    }

    fun openResetProgress() {
        state = state.copy(dialog = SetDialog.ResetProgress)
    }

    fun confirmResetProgress() {
        val set = currentSet()
        // Resets only the items of this set.
        learning.resetProgress(setItems())
        undo = null
        // Progress changed, so the screen must re-read it.
        revision++
        state = state.copy(dialog = null)
        onSetsChanged()
        show(uiText(Res.string.status_progress_reset, set.name))
    }

    fun messageShown() {
        // The screen calls this once the message is displayed, so the message is not shown again.
        state = state.copy(message = null)
    }

    /** Posts a message; a message that offers no undo drops the pending one. */
    private fun show(text: UiText, undoable: Boolean = false) {
        // For example, deleting an item and then saving another drops the delete's undo.
        if (!undoable) undo = null
        state = state.copy(message = SetMessage(text, undoable, ++messageCounter))
    }

    /** The last one-step undo a message can offer. */
    private sealed interface Undo {
        /**
         * index is the position in the full item list. progress is null when the item had none.
         */
        data class Deleted(val item: LearningItem, val index: Int, val progress: ItemProgress?) : Undo

        data class Progress(val previous: ItemProgress) : Undo
    }
}
