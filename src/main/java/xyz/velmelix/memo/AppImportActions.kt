/*
 * Runs the import flow. openImport or openImportFile set up the dialog, and changeImportPath and
 * changeImportSetName decide whether the new-set name follows the file name. importFile then
 * reads, parses and merges the file. The AppState fields importTargetSetId, importSetName and
 * importSetNameFromFile carry these choices between calls, so importFile depends on the path and
 * name set earlier. loadDemo skips parsing and merges seeded items by id.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.core.telemetry.analytics.AddSource
import xyz.velmelix.memo.core.ui.text.uiText
import xyz.velmelix.memo.feature.dashboard.presentation.setNameFromFile
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.status_demo_added
import xyz.velmelix.memo.resources.status_import_failed
import xyz.velmelix.memo.resources.status_imported_detail
import xyz.velmelix.memo.training.DelimitedImportParser
import xyz.velmelix.memo.training.ImportMerge
import xyz.velmelix.memo.training.JsonImportParser
import xyz.velmelix.memo.training.learning.LearningSet
import xyz.velmelix.memo.training.mergeImport
import xyz.velmelix.memo.training.seedLearningItems

/** Opens the import dialog for a new set (default) or an existing one. */
internal fun AppState.openImport(targetSetId: String? = null) {
    // A null target means importFile uses a newly named set, or else the active set.
    importTargetSetId = targetSetId
    importSetName = ""
    importSetNameFromFile = true
    showImportDialog = true
}

/**
 * Sets the import path. While the new-set name is still "derived from the file"
 * (it has not been hand-edited), it follows the file's basename so the target
 * set is "named like the file". Editing the name turns this off.
 */
internal fun AppState.changeImportPath(path: String) {
    importPath = path
    // With an existing target set the name is left alone, since only a new-set import uses it.
    if (importTargetSetId == null && importSetNameFromFile) {
        importSetName = setNameFromFile(path)
    }
}

/**
 * Records a user edit to the new-set name: takes explicit control of it, so a
 * later changeImportPath stops overwriting it.
 */
internal fun AppState.changeImportSetName(name: String) {
    importSetName = name
    importSetNameFromFile = false
}

/**
 * Opens the import dialog prefilled with [path], targeting the set open now.
 * The import itself still has to be confirmed.
 */
internal fun AppState.openImportFile(path: String) {
    // Reuse the regular dialog/target whether fresh or already open — openImport
    // would reset the name and re-arm the name-from-file, dropping a name the
    // user already typed. A changeImportPath still re-suggests the name from the
    // new path unless it was edited by hand.
    if (!showImportDialog) openImport(openSetId)
    // Example: with the dialog open and the name typed by hand, only importPath changes and the
    // typed name survives.
    changeImportPath(path)
}

/** Reads the chosen file and merges it into the target set. */
internal fun AppState.importFile(isJson: Boolean) {
    // Only the read is wrapped, so its exception becomes the failure status; parsing and merging
    // run inside onSuccess.
    runCatching { importSource.read(importPath.trim()) }
        .onSuccess { text ->
            val report = if (isJson) JsonImportParser.parse(text) else DelimitedImportParser.parse(text)
            // Stays null when the file yields no items, and the counts below then report zeros.
            var merge: ImportMerge? = null
            if (report.items.isNotEmpty()) {
                // Resolve the target first: a newly named set, else the import
                // target, else the active set.
                val newSetName = importSetName.trim()
                // A non-blank name always creates a new set, even when importTargetSetId is set,
                // and that set takes priority as the target.
                val materialiseId = if (newSetName.isNotEmpty()) {
                    learning.createSet(newSetName).id
                } else null
                val targetSetId = materialiseId ?: importTargetSetId ?: activeSetId
                val progress = learning.progress()
                // The progress snapshot is taken once before the merge, and the lambda answers by
                // item id whether that item's progress counts as untrained.
                merge = mergeImport(items, report.items, targetSetId) { id ->
                    isUntrained(progress[id])
                }
                saveItems(merge.items)
                trackAdded(AddSource.IMPORT, merge.added)
                // Adopt the file's language when the target set has none yet.
                report.language?.let { lang ->
                    if (learning.sets().firstOrNull { it.id == targetSetId }?.language == null) {
                        learning.setLanguage(targetSetId, lang)
                    }
                }
                sets = learning.sets()
                // A dialog opened without a target makes the result the selected set; one opened
                // for a set reopens that set through setsModel.
                if (importTargetSetId == null) selectSet(targetSetId)
                else setsModel.open(targetSetId)
            }
            // Runs even when nothing was parsed, so an empty file still closes the dialog and
            // clears the name.
            importSetName = ""
            showImportDialog = false
            val added = merge?.added ?: 0
            val moved = merge?.moved ?: 0
            val kept = merge?.kept ?: 0
            // Example: 3 added, 1 moved, 0 kept and 2 parse issues fill the four placeholders in
            // that order.
            statusMessage = uiText(Res.string.status_imported_detail, added, moved, kept, report.issues.size)
        }
        .onFailure { error ->
            statusMessage = uiText(Res.string.status_import_failed, error.message.orEmpty())
        }
}

/** Adds the built-in demo items, keeping any existing item with the same id. */
internal fun AppState.loadDemo() {
    val demo = seedLearningItems()
    // Existing items come first, so distinctBy keeps the current item for any id the demo repeats.
    saveItems((items + demo).distinctBy { it.id })
    // Switches to the set with id "default" whichever set was open before.
    selectSet(LearningSet.DEFAULT_SET_ID)
    showImportDialog = false
    statusMessage = uiText(Res.string.status_demo_added, demo.size)
}
