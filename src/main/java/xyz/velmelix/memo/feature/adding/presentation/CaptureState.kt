/*
 * Holds the capture sheet's state as an immutable value whose derived properties are recomputed on
 * every read from text, words and front. A non-empty word list is what marks an entry as a
 * sentence.
 */
package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.Immutable

/** The capture sheet's state: the text being saved plus the word selection for a sentence. */
@Immutable
data class CaptureState(
    val text: String,
    /** The sentence split into words — empty for a short entry. */
    val words: List<String> = emptyList(),
    val selected: Set<Int> = emptySet(),
    val front: String = "",
    val translation: String = "",
    /** The set this entry saves into. */
    val setId: String,
    /** Where the text came from — null when there is none. */
    val source: String? = null,
    /** Optional hint shown with the entry — null when there is none. See [QuickAddHint]. */
    val hint: QuickAddHint? = null,
) {
    /**
     * The text itself is never inspected: only a non-empty words list makes this a sentence.
     */
    val isSentence: Boolean get() = words.isNotEmpty()
    /** A sentence of up to 200 characters keeps itself whole as the card's example. */
    val example: String? get() = text.takeIf { isSentence && it.length <= 200 }
    /**
     * Only front must have non-whitespace content; an empty translation still allows saving.
     */
    val canSave: Boolean get() = front.isNotBlank()
}
