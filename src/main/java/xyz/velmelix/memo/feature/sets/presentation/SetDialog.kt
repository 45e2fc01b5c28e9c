/*
 * Closed set of dialogs the set screen can show, so a when over it must handle editor, rename,
 * delete, reset-progress and language choice.
 */
package xyz.velmelix.memo.feature.sets.presentation

import androidx.compose.runtime.Immutable

import xyz.velmelix.memo.training.learning.RenameSetResult

/** Модалка/диалог поверх экрана. */
@Immutable
sealed interface SetDialog {
    data class Editor(val form: ItemForm) : SetDialog
    /**
     * The error defaults to null; a rename result is attached by copying the dialog with error
     * set.
     */
    data class Rename(val name: String, val error: RenameSetResult? = null) : SetDialog
    data object DeleteSet : SetDialog
    data object ResetProgress : SetDialog

    /** Выбор языка; [selected] может быть null. */
    data class Language(val selected: String?) : SetDialog
}
