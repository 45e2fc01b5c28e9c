/*
 * One lookup maps a set id, or null, to its settings.
 */
package xyz.velmelix.memo.training.learning

/**
 * Resolves the [LearningSettings] in force for a learning set; a null [setId] asks for the
 * settings without a set.
 */
interface LearningSettingsProvider {
    fun settingsFor(setId: String?): LearningSettings
}
