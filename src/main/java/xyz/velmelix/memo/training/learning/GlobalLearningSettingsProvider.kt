/*
 * Answers every settingsFor lookup, whatever the set id and including null, by calling one shared
 * supplier.
 */
package xyz.velmelix.memo.training.learning

/**
 * [LearningSettingsProvider] that returns the same [LearningSettings] for every set.
 */
class GlobalLearningSettingsProvider(
    private val settings: () -> LearningSettings,
) : LearningSettingsProvider {
    constructor(settings: LearningSettings) : this({ settings })

    override fun settingsFor(setId: String?): LearningSettings = settings()
}
