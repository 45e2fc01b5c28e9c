package xyz.velmelix.memo.feature.settings.presentation

/** Очки,
 * зачисляемые за оценку «Знаю», «Не знаю» и штраф за подсказку,
 * в полях формы. */
data class FlashcardSettingsForm(
    val knownPoints: String,
    val unknownPoints: String,
    val hintPenalty: String,
)
