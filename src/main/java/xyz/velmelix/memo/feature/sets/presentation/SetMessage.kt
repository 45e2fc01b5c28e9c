package xyz.velmelix.memo.feature.sets.presentation

import xyz.velmelix.memo.core.ui.text.UiText

/** Сообщение экрана; [undoable] — можно ли отменить действие. */
data class SetMessage(
    val text: UiText,
    val undoable: Boolean,
    val id: Long,
)
