package xyz.velmelix.memo.feature.settings.presentation

import kotlin.math.roundToInt

import xyz.velmelix.memo.training.learning.TileSettings

/** Настройки режима плиток в полях формы; по умолчанию заполняются из [TileSettings]. */
data class TileSettingsForm(
    val distractorCount: String = TileSettings().distractorCount.toString(),
    val weightPercent: String = (TileSettings().weight * 100).roundToInt().toString(),
    val hintPenalty: String = TileSettings().hintPenalty.roundToInt().toString(),
)
