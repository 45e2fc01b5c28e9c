package xyz.velmelix.memo.feature.adding.ui

import xyz.velmelix.memo.feature.adding.presentation.QuickAddChip

/**
 * The quick-add form's callback bundle — one parameter instead of four.
 * Every callback defaults to a no-op.
 */
class QuickAddActions(
    val onTextChange: (String) -> Unit = {},
    val onSubmit: () -> Unit = {},
    val onMerge: () -> Unit = {},
    val onUndo: (QuickAddChip) -> Unit = {},
)
