package xyz.velmelix.memo.training.learning

/** Dictation-mode knobs. */
data class DictationSettings(
    /** Compare answers ignoring diacritics. */
    val ignoreDiacritics: Boolean = false,
    /** Show the translation while typing. */
    val showTranslation: Boolean = false,
)
