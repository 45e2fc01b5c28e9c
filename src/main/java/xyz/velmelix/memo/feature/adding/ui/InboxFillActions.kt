package xyz.velmelix.memo.feature.adding.ui

/**
 * Действия заполнения карточки из входящих: правка перевода, переключение типа карточки,
 * сохранение, «потом» (отложить), удаление из входящих (с отменой через [onUndoDelete])
 * и закрытие. По умолчанию все обработчики ничего не делают.
 */
class InboxFillActions(
    val onTranslationChange: (String) -> Unit = {},
    val onToggleType: () -> Unit = {},
    val onSave: () -> Unit = {},
    val onLater: () -> Unit = {},
    val onDelete: () -> Unit = {},
    val onUndoDelete: () -> Unit = {},
    val onClose: () -> Unit = {},
)
