/*
 * Renders the sets destination inside a column, showing either the list of all sets or one set's
 * detail screen together with its dialogs. Both branches read the shared AppState, and the detail
 * branch also reads AppScreenInputs and the sets model. Each callback is wrapped in remember,
 * keyed on the objects it closes over, so it keeps its identity across recompositions until one of
 * those objects changes. Actions lead back into state, into the sets model, or into helpers that
 * start study sessions or open import flows.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import xyz.velmelix.memo.feature.flashcards.presentation.FlashcardsScope
import xyz.velmelix.memo.feature.flashcards.presentation.visibleItems
import xyz.velmelix.memo.feature.sets.presentation.ItemFilter
import xyz.velmelix.memo.feature.sets.presentation.buildSetList
import xyz.velmelix.memo.feature.sets.ui.SetListScreen
import xyz.velmelix.memo.feature.sets.ui.SetScreen
import xyz.velmelix.memo.feature.sets.ui.SetScreenActions

@Composable
private fun ColumnScope.SetsDestination(state: AppState, inputs: AppScreenInputs, compact: Boolean) {
  // setDetailOpen picks the branch, and onBack clears it to return to the list.
  if (!state.setDetailOpen) {
    // The study counters are only keys: they make the list refresh after any session.
    val setList = remember(
      state.items, state.sets, state.activeSetId, state.screen, state.setDetailOpen,
      state.settingsRevision, state.training.state.answered, state.flashcards.state.swipes,
      state.match.state.matched,
    ) {
      // The clock is read only when this block reruns, so the list's time reflects the last key
      // change and does not advance on its own.
      buildSetList(
        state.items, state.sets, state.activeSetId, state.learning.progress(),
        state.learning.setActivity(), state.clock.nowMillis(),
      )
    }
    // Keyed on state alone, so these lambdas are rebuilt only when a different AppState instance
    // arrives.
    val onOpenSet = remember(state) { { id: String? -> state.openSet(id) } }
    val onTileTap = remember(state) { { id: String -> state.activateSet(id) } }
    val onStartNew = remember(state) { { openImport(state) } }
    SetListScreen(
      state = setList, compact = compact, onOpenSet = onOpenSet,
      onTileTap = onTileTap, onStartNew = onStartNew,
      modifier = Modifier.weight(1f),
    )
  } else {
    val sets = state.setsModel
    val detail = inputs.setUi
    val itemDetails = inputs.itemDetails
    val filter = sets.state.filter
    val query = sets.state.query
    // These callbacks touch only the sets model, so the model is their only key.
    val onOpenRename = remember(sets) { { sets.openRename() } }
    val onOpenLanguage = remember(sets) { { sets.openLanguage() } }
    val onOpenDeleteSet = remember(sets) { { sets.openDeleteSet() } }
    val onOpenResetProgress = remember(sets) { { sets.openResetProgress() } }
    val onSelectFilter = remember(sets) { { mode: ItemFilter -> sets.selectFilter(mode) } }
    val onSearch = remember(sets) { { query: String -> sets.search(query) } }
    val onSelectItem = remember(sets) { { id: String? -> sets.selectItem(id) } }
    val onOpenEdit = remember(sets) { { id: String -> sets.openEdit(id) } }
    val onDeleteItem = remember(sets) { { id: String -> sets.deleteItem(id) } }
    val onToggleSuspend = remember(sets) { { id: String -> sets.toggleSuspend(id) } }
    val actions = SetScreenActions(
      onBack = remember(state) { { state.setDetailOpen = false } },
      onStudy = remember(state, detail) {
        {
          // The set is selected before the session starts, so the session begins with this set
          // already chosen.
          state.selectSet(detail.setId)
          startSession(state)
        }
      },
      onStudyFlashcards = remember(state, sets, detail) {
        {
          // Cards follow the detail rows' current order and take the filter from sets.state at tap
          // time, not the filter value captured during composition.
          val setItems = sets.setItems()
          val idsInOrder = detail.rows.map { it.id }
          startFlashcards(
            state,
            visibleItems(setItems, idsInOrder),
            FlashcardsScope(setName = detail.title, filter = sets.state.filter),
          )
        }
      },
      onQuickAdd = remember(compact, state, sets) {
        {
          // In a compact layout the quick-add sheet opens, while wider layouts use the sets
          // model's add flow.
          if (compact) state.showQuickAddSheet = true else sets.openAdd()
        }
      },
      onOpenRename = onOpenRename,
      onOpenLanguage = onOpenLanguage,
      onImport = remember(state, detail) { { openImport(state, detail.setId) } },
      onPasteList = remember(state, detail) { { openPasteList(state, detail.setId) } },
      onExport = remember(state, detail) { { state.exportSetId = detail.setId } },
      onGenerateWithAi = remember(state, detail) { { openGenerateWithAi(state, detail.setId) } },
      onFillFromInbox = remember(state, detail) { { openInboxFill(state, detail.setId) } },
      onOpenDeleteSet = onOpenDeleteSet,
      onOpenResetProgress = onOpenResetProgress,
      onSelectFilter = onSelectFilter,
      onSearch = onSearch,
      onSelectItem = onSelectItem,
      onOpenEdit = onOpenEdit,
      onDeleteItem = onDeleteItem,
      onToggleSuspend = onToggleSuspend,
    )
    // inboxCount counts the inbox entries whose setId matches this set, and it is recomputed on
    // every composition.
    SetScreen(
      state = detail, itemDetails = itemDetails,
      filter = filter, query = query, compact = compact,
      actions = actions,
      modifier = Modifier.weight(1f),
      inboxCount = state.inbox.count { it.setId == detail.setId },
    ) {
      // The dialogs are passed as trailing content, so they render within SetScreen.
      SetDetailDialogs(state, inputs)
    }
  }
}
