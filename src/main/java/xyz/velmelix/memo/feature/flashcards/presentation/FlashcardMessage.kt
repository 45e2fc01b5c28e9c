/*
 * Pairs display text with a Long id; data-class equality compares both fields.
 */
package xyz.velmelix.memo.feature.flashcards.presentation

import xyz.velmelix.memo.core.ui.text.UiText

data class FlashcardMessage(
    val text: UiText,
    val id: Long,
)
