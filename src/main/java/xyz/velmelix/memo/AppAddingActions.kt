/*
 * Extension functions on AppState that bring new words into storage: through the paste flow
 * (typed, pasted or AI text), by filling the translation on entries staged in the inbox, and from
 * incoming shared text. Opening the paste flow sets pasteFromHome and pasteSource, and
 * addPastedList reads both later, so a save must follow an open. The AI form ends by opening the
 * same paste flow on the model's answer. Every save goes through itemAdder, then reloads learning,
 * sets or the inbox so the state lists match storage.
 */
package xyz.velmelix.memo

import androidx.compose.ui.text.intl.Locale
import xyz.velmelix.memo.core.telemetry.analytics.AddSource
import xyz.velmelix.memo.feature.adding.domain.AddChanges
import xyz.velmelix.memo.feature.adding.domain.InboxDraft
import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.feature.adding.domain.ParsedRow
import xyz.velmelix.memo.feature.adding.domain.RowStatus
import xyz.velmelix.memo.feature.adding.domain.buildAddChanges
import xyz.velmelix.memo.feature.adding.domain.edited
import xyz.velmelix.memo.feature.adding.domain.parseQuickAddLine
import xyz.velmelix.memo.feature.adding.domain.planRows
import xyz.velmelix.memo.feature.adding.presentation.GenerateWithAiState
import xyz.velmelix.memo.feature.adding.presentation.PasteTarget
import xyz.velmelix.memo.feature.adding.presentation.changesFor
import xyz.velmelix.memo.feature.adding.presentation.defaultTranslationTag
import xyz.velmelix.memo.training.LearningItemType
import xyz.velmelix.memo.training.data.MemoStorage
import xyz.velmelix.memo.training.learning.LearningSet

// Word-adding flows: the paste flow (typed, pasted or AI), the inbox fill, the
// AI-generate form and incoming shared text.

/** Open the paste flow, optionally targeting a set. */
internal fun AppState.openPasteList(targetSetId: String?, text: String = "") {
  // Opened without a target set means opened from Home.
  pasteFromHome = targetSetId == null
  pasteSource = AddSource.PASTE
  pasteList.open(PasteTarget.Existing(targetSetId ?: activeSetId), text)
  showPasteList = true
}

/** Save the paste flow's rows, creating its target set when the flow asked to. */
internal fun AppState.addPastedList() {
  val state = pasteList.state
  if (!state.canAdd) return
  // Taken before a NewSet target creates its set, so the new id is absent here; createdSetId below
  // depends on this.
  val existingIds = sets.mapTo(HashSet()) { it.id }
  val setId =
    when (val target = state.target) {
      is PasteTarget.Existing -> target.setId
      is PasteTarget.NewSet -> learning.createSet(target.name).id
    }
  // The rows are bound to the resolved id, which for a NewSet target is the id of the set created
  // just above.
  val batch = itemAdder.add(items, state.changesFor(setId), learnSoon = state.learnSoon)
  // A language chosen by the flow is applied when the set has none yet.
  state.languageToApply?.let { language ->
    if (learning.sets().firstOrNull { it.id == setId }?.language == null) {
      learning.setLanguage(setId, language)
    }
  }
  items = batch.items
  learning.reload()
  sets = learning.sets()
  reloadInbox()
  // From Home, a brand-new set becomes the active one.
  if (state.target is PasteTarget.NewSet && pasteFromHome) selectSet(setId)
  // Opened from a set, the sets view follows the set the rows landed in.
  if (!pasteFromHome) setsModel.open(setId)
  showPasteList = false
  pastedBatch =
    PastedBatch(
      batch = batch,
      // Only a set this save created can stop existing on undo.
      createdSetId = setId.takeIf { it !in existingIds },
    )

  // Counted as saved, including entries kept in the inbox.
  trackAdded(pasteSource, batch.addedCount + batch.inbox.size)
}

/**
 * Reverse a paste-list save: drop the added words and delete the set the save created
 * when it is left empty, switching to the default set when that set was the active one.
 */
internal fun AppState.undoPastedList(pasted: PastedBatch) {
  // itemAdder.undo reverses only what this batch added, starting from the current items.
  items = itemAdder.undo(items, pasted.batch)
  learning.reload()
  pasted.createdSetId?.let { setId ->
    // Only a still-empty set is deleted.
    if (items.none { it.setId == setId }) {
      // Emptiness is checked after the undo, so a created set that has since received words from
      // other saves is kept.
      learning.deleteSet(setId, if (activeSetId == setId) LearningSet.DEFAULT_SET_ID else null)
    }
  }
  reloadSets()
}

/**
 * Fill the translation on a staged inbox entry (see [InboxEntry]) and save it as a word.
 * Returns whether the entry was saved and removed from the inbox — false when the row
 * plans to an issue or has no translation.
 */
internal fun AppState.fillInboxEntry(
  entry: InboxEntry,
  back: String,
  type: LearningItemType,
): Boolean {
  // The only row, so it is numbered 1.
  val row = ParsedRow(1, entry.front, back, entry.example, type).edited()
  // The row is planned against the words already in the entry's set; the lambda reports whether an
  // existing id has no training progress.
  val planned = planRows(listOf(row), items, entry.setId) { id -> isUntrained(learning.progress()[id]) }
  // The back is checked on the edited row, so a translation that is missing after editing also
  // returns false.
  if (planned.single().status is RowStatus.Issue || row.back == null) return false
  // The predicate accepts every planned row.
  val changes = buildAddChanges(planned, entry.setId) { true }
  if (changes.addedCount > 0) {
    // Drafts are dropped so the entry is not staged in the inbox again.
    val batch = itemAdder.add(items, changes.copy(inbox = emptyList()), learnSoon = true)
    refreshAfterAdding(batch.items)
    trackAdded(AddSource.INBOX_FILL, 1)
  }
  // The entry leaves the inbox even when addedCount is 0, in which case nothing is added or
  // tracked but true is still returned.
  MemoStorage.inbox.delete(listOf(entry.id))
  reloadInbox()
  return true
}

/** Open the inbox fill sheet for one set's staged entries. */
internal fun AppState.openInboxFill(setId: String) {
  inboxFill.open(setId, inbox.filter { it.setId == setId })
  showInboxFill = true
}

/**
 * Open the generate-with-AI form, with the target set's language as the source and a
 * translation language taken from the app's language.
 */
internal fun AppState.openGenerateWithAi(targetSetId: String?) {
  // With no matching set, the source language is null.
  val set = setById(targetSetId ?: activeSetId)
  generateAi =
    GenerateWithAiState(
      set?.language,
      defaultTranslationTag(appLanguage.tag ?: Locale.current.language),
      targetSetId = targetSetId,
    )
}

/**
 * Hand the model's answer to the paste list, targeted as the generate form chose.
 * Tracked with [AddSource.AI] when it saves.
 */
internal fun AppState.pasteAiAnswer(
  form: GenerateWithAiState,
  answer: String,
  defaultSetName: String,
) {
  generateAi = null
  // Same rule as openPasteList: no target set means the flow came from Home.
  pasteFromHome = form.targetSetId == null
  pasteSource = AddSource.AI
  pasteList.open(form.pasteTarget(defaultSetName), answer)
  showPasteList = true
}

/**
 * Whether an incoming text share has to wait: during training, in settings, or while a
 * dialog, sheet or the generate form is open.
 */
internal val AppState.busyForIncomingText: Boolean
  get() = screen.isTraining || screen == AppScreen.SETTINGS ||
      showImportDialog || showPasteList ||
      showInboxFill || showQuickAddSheet || generateAi != null || setsModel.state.dialog != null

/**
 * A shared text: a single line without a translation is staged in the inbox of the open
 * (or active) set; anything else opens the paste flow on the text.
 */
internal fun AppState.takeIncomingText(text: String) {
  val targetSetId = openSetId
  // For example "cat\n\n" has one non-blank line and is parsed, while "cat\ndog" gives null and
  // opens the paste flow.
  val word = text.lines().filter { it.isNotBlank() }.singleOrNull()?.let { parseQuickAddLine(it) }
  if (word != null && word.back == null && word.issue == null) {
    val draft = InboxDraft(targetSetId ?: activeSetId, word.front, null)
    // The changes carry only the draft, so the word is staged in the inbox and no word is added.
    val batch = itemAdder.add(items, AddChanges(emptyList(), emptyList(), emptyList(), listOf(draft)))
    refreshAfterAdding(batch.items)
    // Stored as a pasted batch so this staging can be undone; no set was created, so createdSetId
    // is null.
    pastedBatch = PastedBatch(batch, createdSetId = null)
    trackAdded(AddSource.PASTE, 1)
  } else {
    openPasteList(targetSetId, text)
  }
}
