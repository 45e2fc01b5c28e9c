/*
 * Lists the training methods with an availability flag for each one.
 */
package xyz.velmelix.memo.feature.dashboard.presentation

/** A training method and whether it is available. */
enum class TrainingMethod(val available: Boolean) {
    FLASHCARDS(available = true),
    WRITING(available = true),
    MATCH(available = true),
    CHOICE(available = true),
    BUILD_SENTENCE(available = true),
    DICTATION(available = true),
    /**
     * This is the only method marked unavailable.
     */
    FILL_GAP(available = false),
}
