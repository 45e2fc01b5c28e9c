package xyz.velmelix.memo.feature.settings.presentation

import xyz.velmelix.memo.training.learning.CardDirection
import xyz.velmelix.memo.training.learning.DEFAULT_SESSION_LENGTH
import xyz.velmelix.memo.training.learning.InputMode

/** Форма режима в настройках.
 * Числовые поля хранятся строками. */
data class ModeSettingsForm(
    val enabled: Boolean,
    val weightPercent: String,
    /** Направление карточек. */
    val direction: CardDirection = CardDirection.FRONT_TO_BACK,
    /** Длина сессии. */
    val sessionLength: String = DEFAULT_SESSION_LENGTH.toString(),
    /** Кнопки озвучки. */
    val speakButtons: Boolean = true,
    /** Режим ввода. */
    val input: InputMode = InputMode.AUTO,
)
