/*
 * Bundles the paste-list UI's fourteen callbacks into one object so a composable can take a single
 * parameter; every callback defaults to a no-op, so callers pass only the handlers they use.
 */
package xyz.velmelix.memo.feature.adding.ui

import xyz.velmelix.memo.feature.adding.domain.Delimiter
import xyz.velmelix.memo.feature.adding.presentation.PasteTarget

/**
 * A plain class, not a data class, so instances compare by reference and have no generated equals
 * or copy.
 */
class PasteListActions(
    val onTextChange: (String) -> Unit = {},
    val onNext: () -> Unit = {},
    val onBack: () -> Unit = {},
    val onDelimiter: (Delimiter?) -> Unit = {},
    val onSwap: () -> Unit = {},
    val onTarget: (PasteTarget) -> Unit = {},
    val onToggle: (Int) -> Unit = {},
    val onIncludeAll: (Boolean) -> Unit = {},
    val onEdit: (Int, String, String?, String?) -> Unit = { _, _, _, _ -> },
    val onToggleType: (Int) -> Unit = {},
    val onLearnSoon: (Boolean) -> Unit = {},
    val onApplyLanguage: (Boolean) -> Unit = {},
    val onAdd: () -> Unit = {},
    val onDismiss: () -> Unit = {},
)
