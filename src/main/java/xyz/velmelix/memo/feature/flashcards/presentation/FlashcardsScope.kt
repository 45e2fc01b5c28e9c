package xyz.velmelix.memo.feature.flashcards.presentation

import xyz.velmelix.memo.feature.sets.presentation.ItemFilter

/** Scope a flashcards session was opened with. */
internal data class FlashcardsScope(val setTitle: String?, val filter: ItemFilter?)
