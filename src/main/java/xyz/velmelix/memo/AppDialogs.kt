/*
 * Raises the app shell's dialogs from fields of AppState, with shared titles and callbacks taken
 * from AppScreenInputs. Each helper reads its own state field or flag, composes nothing while that
 * field is null or false, and closes its dialog by clearing that field again. Work that outlives a
 * dialog goes back through AppState or the owning model. The import picker and the file exporter
 * report results to state callbacks, and set dialogs send every confirm and dismiss to setsModel.
 * Title fallbacks use the default set name resource.
 */
package xyz.velmelix.memo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.speech.ui.SetLanguageDialog
import xyz.velmelix.memo.core.text.civilDate
import xyz.velmelix.memo.core.ui.files.ExportFile
import xyz.velmelix.memo.core.ui.files.ExportResult
import xyz.velmelix.memo.core.ui.files.rememberFileExporter
import xyz.velmelix.memo.core.ui.files.rememberImportFilePicker
import xyz.velmelix.memo.core.ui.text.uiText
import xyz.velmelix.memo.feature.adding.ui.GenerateWithAiDialog
import xyz.velmelix.memo.feature.adding.ui.InboxFillActions
import xyz.velmelix.memo.feature.adding.ui.InboxFillDialog
import xyz.velmelix.memo.feature.adding.ui.PasteListActions
import xyz.velmelix.memo.feature.adding.ui.PasteListDialog
import xyz.velmelix.memo.feature.adding.ui.PasteSetOption
import xyz.velmelix.memo.feature.adding.ui.QuickAddSheet
import xyz.velmelix.memo.feature.dashboard.ImportDialog
import xyz.velmelix.memo.feature.dashboard.presentation.titleOrNull
import xyz.velmelix.memo.feature.sets.domain.SetExport
import xyz.velmelix.memo.feature.sets.domain.exportFileName
import xyz.velmelix.memo.feature.sets.domain.render

import xyz.velmelix.memo.feature.sets.presentation.SetDialog
import xyz.velmelix.memo.feature.sets.ui.DeleteSetDialog
import xyz.velmelix.memo.feature.sets.ui.ExportSetDialog
import xyz.velmelix.memo.feature.sets.ui.ItemEditorDialog
import xyz.velmelix.memo.feature.sets.ui.RenameSetDialog
import xyz.velmelix.memo.feature.sets.ui.ResetProgressDialog
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.ai_default_set_name
import xyz.velmelix.memo.resources.import_file_dialog_title
import xyz.velmelix.memo.resources.paste_new_set_default
import xyz.velmelix.memo.resources.set_default_name
import xyz.velmelix.memo.resources.status_export_failed
import xyz.velmelix.memo.resources.status_exported

/**
 * Every dialog the shell can raise, grouped by the flow they serve and fed from
 * [AppState] and [AppScreenInputs].
 */
@Composable
internal fun AppDialogs(state: AppState, inputs: AppScreenInputs) {
    // Every helper decides on its own whether to show anything, so all of them are called on each
    // recomposition.
    ImportFileDialog(state)
    ExportDialog(state, inputs)
    AddingDialogs(state, inputs)
    UsageStatsQuestion(state)
}

/**
 * The import dialog: a typed path, the import-file picker, and the hand-off to
 * the demo, paste-list and generate-with-AI flows.
 */
@Composable
private fun ImportFileDialog(state: AppState) {
    // The picker is obtained before the visibility check, so the same remembered picker is kept
    // whether or not the dialog is showing. A chosen file goes to state.openImportFile.
    val pickImportFile = rememberImportFilePicker(stringResource(Res.string.import_file_dialog_title), state::openImportFile)
    if (!state.showImportDialog) return
    // With no explicit import target, the active set is used for the title. The paste and AI
    // hand-offs below still pass importTargetSetId as stored, which can be null.
    val importTargetSetId = state.importTargetSetId ?: state.activeSetId
    // Falls back to the default set name when the set is not found or has no title.
    val importSetTitle = state.setById(importTargetSetId)?.titleOrNull() ?: stringResource(Res.string.set_default_name)
    ImportDialog(
        path = state.importPath,
        onPathChange = state::changeImportPath,
        setName = state.importSetName,
        onSetNameChange = state::changeImportSetName,
        currentSetName = importSetTitle,
        onChooseFile = pickImportFile,
        onImport = state::importFile,
        onLoadDemo = { state.loadDemo() },
        onPasteList = {
            state.showImportDialog = false
            state.openPasteList(state.importTargetSetId)
        },
        onGenerateWithAi = {
            state.showImportDialog = false
            state.openGenerateWithAi(state.importTargetSetId)
        },
        onDismiss = { state.showImportDialog = false },
    )
}

/** The export dialog for the set picked for export; the outcome lands in the status line. */
@Composable
private fun ExportDialog(state: AppState, inputs: AppScreenInputs) {
    // Like the picker, the exporter is remembered before the early return below. A save or a
    // failure writes a formatted status message, with the save location or the failure reason.
    val exportFile = rememberFileExporter { outcome ->
        when (outcome) {
            is ExportResult.Saved -> state.statusMessage = uiText(Res.string.status_exported, outcome.where)
            is ExportResult.Failed -> state.statusMessage = uiText(Res.string.status_export_failed, outcome.reason)
            // Cancelling leaves the current status message untouched.
            ExportResult.Cancelled -> Unit
        }
    }
    // A null exportSetId means no set is being exported, so nothing is composed.
    val exportSetId = state.exportSetId ?: return
    val setTitle = inputs.setTitleOf(exportSetId)
    // The same filtered list feeds both the item count in the dialog and the exported content.
    // With items in sets A, A and B and set A chosen, the dialog shows 2 and exports those two.
    val setItems = state.items.filter { item -> item.setId == exportSetId }
    // On export, exportSetId is cleared first so the dialog closes. A SetExport is then built with
    // the set's language, which is null if the set no longer exists. The file name, MIME type and
    // rendered text all come from the chosen format.
    ExportSetDialog(
        setTitle,
        setItems.size,
        onExport = { format ->
            state.exportSetId = null
            val language = state.setById(exportSetId)?.language
            val export = SetExport(setTitle, language, setItems)
            exportFile(ExportFile(exportFileName(setTitle, format), format.mimeType, export.render(format)))
        },
        onDismiss = { state.exportSetId = null },
    )
}

/** The generate-with-AI, paste-list, quick-add and inbox-fill dialogs. */
@Composable
private fun AddingDialogs(state: AppState, inputs: AppScreenInputs) {
    val generate = state.generateAi
    // The AI dialog is shown while generateAi is non-null. Each change replaces the whole value,
    // and dismissing sets it back to null.
    if (generate != null) {
        // Resolved here during composition because stringResource is composable and cannot be
        // called inside the onPaste lambda.
        val defaultAiSetName = stringResource(Res.string.ai_default_set_name)
        GenerateWithAiDialog(
            state = generate,
            onChange = { updated -> state.generateAi = updated },
            onPasteAnswer = { answer -> state.pasteAiAnswer(generate, answer, defaultAiSetName) },
            onDismiss = { state.generateAi = null },
        )
    }
    if (state.showPasteList) {
        val pasteListModel = state.pasteList
        val defaultSetTitle = stringResource(Res.string.set_default_name)
        // Remembered without keys, so the date is read once when this branch enters composition
        // and stays fixed while the dialog stays open.
        val todayParts = remember { civilDate(state.clock.nowMillis()) }
        val paste = pasteListModel.state
        // Lists every set as a paste target, using the default set name for untitled ones.
        val pasteSets = state.sets.map { set ->
            PasteSetOption(set.id, set.titleOrNull() ?: defaultSetTitle)
        }
        // The month is zero-padded and the day is not, so day 5 of month 3 gives "5.03".
        val newSetTitleDefault = stringResource(
            Res.string.paste_new_set_default,
            "${todayParts.day}.${todayParts.month.toString().padStart(2, '0')}",
        )
        PasteListDialog(
            state = paste,
            sets = pasteSets,
            newSetTitleDefault = newSetTitleDefault,
            isCompactWindow = state.isCompactWindow,
            actions = PasteListActions(
                onTextChange = pasteListModel::changeText,
                onNext = pasteListModel::next,
                onBack = pasteListModel::back,
                onDelimiter = pasteListModel::changeDelimiter,
                onSwap = pasteListModel::swapColumns,
                onTarget = pasteListModel::changeTarget,
                onToggle = pasteListModel::toggle,
                onIncludeAll = pasteListModel::includeAll,
                onEdit = pasteListModel::edit,
                onToggleType = pasteListModel::toggleType,
                onLearnSoon = pasteListModel::changeLearnSoon,
                onApplyLanguage = pasteListModel::changeApplyLanguage,
                onAdd = { state.addPastedList() },
                onDismiss = { state.showPasteList = false },
            ),
        )
    }
    // The advanced action closes the sheet before asking setsModel to open its add editor.
    if (state.showQuickAddSheet) {
        val quickState = state.quickAdd.state
        QuickAddSheet(
            state = quickState,
            actions = inputs.quickAddActions,
            setTitle = inputs.setTitleOf,
            onMoreFields = { state.showQuickAddSheet = false; state.setsModel.openAdd() },
            onDismiss = { state.showQuickAddSheet = false },
        )
    }
    if (state.showInboxFill) {
        val inbox = state.inboxFill
        // The speech language comes from the set being filled and is null when that set is not
        // found. The rate comes from the current learning settings.
        val inboxSet = state.setById(inbox.state.setId)
        val speechLanguage = inboxSet?.language
        val speechRate = state.learningSettings.current.speech.rate
        // Closing only clears the flag. Every other action goes to the inbox model.
        InboxFillDialog(
            state = inbox.state,
            speechLanguage = speechLanguage,
            speechRate = speechRate,
            isCompactWindow = state.isCompactWindow,
            actions = InboxFillActions(
                onTranslationChange = inbox::changeTranslation,
                onToggleType = inbox::toggleType,
                onSave = inbox::save,
                onLater = inbox::later,
                onDelete = inbox::delete,
                onUndoDelete = inbox::undoDelete,
                onClose = { state.showInboxFill = false },
            ),
        )
    }
}

/**
 * Shows at most one set dialog, chosen by the dialog currently held in setsModel state. All
 * confirm and dismiss actions go back to setsModel. The title shown in the editor, delete and
 * reset dialogs falls back to the default set name.
 */
@Composable
internal fun SetDialogs(state: AppState, inputs: AppScreenInputs) {

    val setsModel = state.setsModel
    val setUi = inputs.setUi
    val setTitle = setUi.title ?: stringResource(Res.string.set_default_name)
    when (val dialog = setsModel.state.dialog) {
        is SetDialog.Editor -> {
            val form = dialog.form
            // Keyed on front, back, type and the item list. Editing other form fields reuses the
            // cached look-alike result, while changing one of these keys or the items recomputes
            // it against the set's items.
            val lookAlike = remember(form.front, form.back, form.type, state.items) { form.lookAlike(setsModel.setItems()) }
            ItemEditorDialog(
                form = form,
                setTitle = setTitle,
                lookAlike = lookAlike,
                compact = state.isCompactWindow,
                onChange = setsModel::updateForm,
                onSave = setsModel::saveForm,
                onDismiss = setsModel::dismissDialog,
            )
        }
        is SetDialog.Rename -> RenameSetDialog(
            name = dialog.name,
            error = dialog.error,
            onChange = setsModel::updateRename,
            onConfirm = setsModel::confirmRename,
            onDismiss = setsModel::dismissDialog,
        )
        is SetDialog.Language -> SetLanguageDialog(
            selected = dialog.selected,
            onSelect = setsModel::selectLanguage,
            onConfirm = setsModel::confirmLanguage,
            onDismiss = setsModel::dismissDialog,
        )
        // A next-set title is only given when the set being deleted is the active one. The default
        // name appears if no next set exists or it has no title.
        SetDialog.DeleteSet -> DeleteSetDialog(
            setTitle = setTitle,
            itemCount = setUi.stats.total,
            nextActiveTitle = if (setUi.isActive) setsModel.nextActiveSet()?.titleOrNull() ?: stringResource(Res.string.set_default_name) else null,
            onConfirm = setsModel::confirmDeleteSet,
            onDismiss = setsModel::dismissDialog,
        )
        // Shows the set's total item count so the user sees how many items will have their
        // progress reset.
        SetDialog.ResetProgress -> ResetProgressDialog(
            setTitle = setTitle,
            itemCount = setUi.stats.total,
            onConfirm = setsModel::confirmResetProgress,
            onDismiss = setsModel::dismissDialog,
        )
        // No set dialog is open.
        null -> Unit
    }
}
