/*
 * Steps through a pile of inbox entries as pure transitions: each function returns a new
 * InboxFillState and ends in atCard. Removal keeps the index fixed so the next entry slides into
 * place, while later advances it.
 */
package xyz.velmelix.memo.feature.adding.presentation

import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.feature.adding.domain.itemTypeOf
import xyz.velmelix.memo.training.LearningItemType

/** Presses through [entries]: each gets a type+translation, or is left/deleted. */
fun inboxFillState(setId: String, entries: List<InboxEntry>): InboxFillState =
    InboxFillState(setId = setId, entries = entries, total = entries.size).atCard(0)

/**
 * An index past the end yields no entry, so type falls back to WORD. The translation is always
 * cleared on a card change.
 */
private fun InboxFillState.atCard(index: Int): InboxFillState {
    val entry = entries.getOrNull(index)
    val detected = entry?.let { itemTypeOf(it.front) } ?: LearningItemType.WORD
    return copy(index = index, translation = "", type = detected)
}

/** The current entry saved or deleted: it leaves the pile, the next slides up. */
fun InboxFillState.removedCurrent(deleted: Boolean): InboxFillState {
    val current = this.current ?: return this
    // Removing at index and reusing that index shows the following entry, e.g. removing index 1 of
    // [a, b, c] shows c.
    val rest = entries.toMutableList().apply { removeAt(index) }
    // Only a delete records the entry and its position for undo; a save clears any earlier undo.
    return copy(done = done + 1, lastDeleted = if (deleted) IndexedValue(index, current) else null)
        .copy(entries = rest).atCard(index)
}

/** Leave the current entry in the pile and show the next one. */
fun InboxFillState.later(): InboxFillState {
    this.current ?: return this
    // Skipping clears the undo slot, and the index may pass the last entry.
    return copy(lastDeleted = null).atCard(index + 1)
}

/** Put a deleted entry back at its place. */
fun InboxFillState.restoredDeleted(): InboxFillState {
    val (at, entry) = lastDeleted ?: return this
    // Clamping keeps the insert valid if the pile has shrunk, e.g. position 5 in a 3-entry list
    // inserts at 3.
    val back = entries.toMutableList().apply { add(at.coerceAtMost(size), entry) }
    // The restored entry becomes the current card again.
    return copy(done = done - 1, lastDeleted = null)
        .copy(entries = back).atCard(at.coerceAtMost(back.lastIndex))
}
