/*
 * Gives a disposable effect its teardown step, reading every input through State so that dispose
 * acts on the values current at teardown, not those captured when the effect started.
 */
package xyz.velmelix.memo.feature.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import xyz.velmelix.memo.feature.settings.presentation.LearningSettingsForm
import xyz.velmelix.memo.training.learning.LearningSettings

/**
 * Commits the latest edited form when the screen leaves composition. Settings that don't differ
 * from the current ones never reach the change callback.
 */
internal class SettingsDisposeEffect(
    private val latestForm: State<LearningSettingsForm>,
    private val currentSettings: State<LearningSettings>,

    private val currentOnChange: State<((LearningSettings) -> Unit)>,
) : DisposableEffectResult {
    override fun dispose() {
        // The callback runs only when toSettings returns a non-null result that also differs from
        // the current settings.
        latestForm.value.toSettings(currentSettings.value)
            ?.takeIf { it != currentSettings.value }
            ?.let { currentOnChange.value.invoke(it) }
    }
}
