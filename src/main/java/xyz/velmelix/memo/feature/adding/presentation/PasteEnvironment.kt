package xyz.velmelix.memo.feature.adding.presentation

import xyz.velmelix.memo.training.LearningItem

/**
 * Окружение для разбора вставки: каталог записей, проверка «незатренированности» набора
 * и язык набора.
 */
class PasteEnvironment(
    val items: () -> List<LearningItem>,
    val isUntrained: (setId: String) -> Boolean,
    val languageOf: (setId: String) -> String?,
)
