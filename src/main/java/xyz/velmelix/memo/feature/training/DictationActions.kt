package xyz.velmelix.memo.feature.training

/** Listen-to-the-word controls. */
class DictationActions(
    /** Whether the word can be spoken aloud; gates the "Listen" controls. */
    val canSpeak: Boolean = false,
    /** Plays the shown word aloud. */
    val listen: () -> Unit = {},
    /** Plays it aloud at a slow pace. */
    val listenSlow: () -> Unit = {},
)
