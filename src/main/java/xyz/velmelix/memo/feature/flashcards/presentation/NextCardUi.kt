package xyz.velmelix.memo.feature.flashcards.presentation

import xyz.velmelix.memo.training.learning.LearningState

/** The queued card after the current one. */
data class NextCardUi(
    val prompt: String,
    val isPhrase: Boolean,
    val state: LearningState,
)
