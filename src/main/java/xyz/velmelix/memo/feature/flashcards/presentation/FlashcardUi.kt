/*
 * Immutable flashcard display model pairing its texts with the item's learning state.
 */
package xyz.velmelix.memo.feature.flashcards.presentation

import xyz.velmelix.memo.training.learning.LearningState

/**
 * example may be null, and speech defaults to empty when omitted.
 */
data class FlashcardUi(
    val itemId: String,
    val isPhrase: Boolean,
    val state: LearningState,
    val prompt: String,
    val answer: String,
    val otherVariants: List<String>,
    val example: String?,
    val highlight: String,
    val reversed: Boolean,
    val speech: String = "",
)
