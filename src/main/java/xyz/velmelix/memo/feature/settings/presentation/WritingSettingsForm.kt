package xyz.velmelix.memo.feature.settings.presentation

import xyz.velmelix.memo.training.learning.WritingSettings

/** Настройки написания. */
data class WritingSettingsForm(
    val ignorePunctuation: Boolean,
    val hintPenalty: String,
    val hardMistakes: String = WritingSettings().hardMistakes.toString(),
)
