package xyz.velmelix.memo.feature.sets.ui

import xyz.velmelix.memo.feature.sets.presentation.ItemFilter

/**
 * Callbacks of the set screen; each one defaults to a no-op.
 */
internal class SetScreenActions(
    val onBack: () -> Unit = {},
    val onTrain: () -> Unit = {},
    val onFlashcards: () -> Unit = {},
    val onAdd: () -> Unit = {},
    val onRename: () -> Unit = {},
    val onLanguage: () -> Unit = {},
    val onAddFromFile: () -> Unit = {},
    val onPasteList: () -> Unit = {},
    val onExport: () -> Unit = {},
    val onGenerateWithAi: () -> Unit = {},
    val onFillInbox: () -> Unit = {},
    val onDeleteSet: () -> Unit = {},
    val onResetProgress: () -> Unit = {},
    val onFilter: (ItemFilter) -> Unit = {},
    val onQuery: (String) -> Unit = {},
    val onSelectItem: (String?) -> Unit = {},
    val onEditItem: (String) -> Unit = {},
    val onDeleteItem: (String) -> Unit = {},
    val onToggleSuspend: (String) -> Unit = {},
)
