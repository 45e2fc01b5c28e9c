package xyz.velmelix.memo.feature.adding.ui

/**
 * Действия панели захвата «Добавить»: выбор слова, правка лицевой стороны и перевода,
 * выбор колоды, сохранение (закрыть / сохранить и открыть), слияние дубля и закрытие.
 * По умолчанию все обработчики ничего не делают.
 */
class CaptureActions(
    val onToggleWord: (Int) -> Unit = {},
    val onFrontChange: (String) -> Unit = {},
    val onTranslationChange: (String) -> Unit = {},
    val onSet: (String) -> Unit = {},
    val onSave: () -> Unit = {},
    val onSaveAndOpen: () -> Unit = {},
    val onMerge: () -> Unit = {},
    val onClose: () -> Unit = {},
)
