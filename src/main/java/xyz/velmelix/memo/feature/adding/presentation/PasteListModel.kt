/*
 * Drives the paste-list screen by holding one PasteListState in Compose snapshot state and
 * replacing it whole on every user action. Each action goes through setState with either a copy or
 * a state transform, and env is handed to the transforms that parse or re-evaluate rows. The UI
 * reads state, so it recomposes after each call. open should come first, since it sets the target
 * and discards any earlier flow.
 */
package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import xyz.velmelix.memo.feature.adding.domain.Delimiter

/** Holds the Paste-list flow state and exposes named actions; the pure logic lives in PasteList.kt. */
internal class PasteListModel(private val env: PasteEnvironment) {
    /**
     * Snapshot-backed, so Compose readers of state recompose whenever it is replaced; it stays
     * private so that every write passes through setState.
     */
    private var current by mutableStateOf(PasteListState())

    val state: PasteListState get() = current

    private fun setState(next: PasteListState) {
        current = next
    }

    /** Start a fresh paste-list flow aimed at [target], optionally pre-filling pasted [text]. */
    fun open(target: PasteTarget, text: String = "") {
        // A fresh state resets the rows, every earlier choice and learnSoon to their defaults, so
        // nothing carries over from a previous flow.
        val fresh = PasteListState(text = text, target = target)
        // Blank text has nothing to parse yet.
        setState(if (text.isBlank()) fresh else fresh.parsed(env))
    }

    /** Record a textarea edit. */
    fun changeText(text: String) {
        // Only the text changes here; rows and issues remain from the last parse until next
        // re-parses.
        setState(state.copy(text = text))
    }

    /** Move from the text step to preview, re-parsing without earlier delimiter/swap choices. No-op on blank text. */
    fun next() {
        // Clearing the overrides first lets parsing detect the delimiter and column order afresh
        // for the current text, instead of reusing choices made for older text.
        if (state.text.isNotBlank()) setState(state.copy(delimiterChoice = null, swapChoice = null).parsed(env))
    }

    /** Step back to editing the pasted text. */
    fun back() {
        // Keeps rows and choices as they are; calling next afterwards re-parses and drops the
        // delimiter and swap choices.
        setState(state.copy(step = PasteStep.TEXT))
    }

    /** Change the delimiter of a plain paste. */
    fun changeDelimiter(delimiter: Delimiter?) {
        setState(state.withDelimiter(delimiter, env))
    }

    /** Flip the term/definition column order. */
    fun swapColumns() {
        setState(state.withSwap(env))
    }

    /** Re-target the paste (existing set or a new one). */
    fun changeTarget(target: PasteTarget) {
        setState(state.withTarget(target, env))
    }

    /** Toggle one row's include checkbox. */
    fun toggle(index: Int) {
        setState(state.toggled(index))
    }

    /** Include/exclude every row — the preview's "select all / deselect all". */
    fun includeAll(included: Boolean) {
        setState(state.withAllIncluded(included))
    }

    /** Edit one row's words — the escape hatch for a mis-parsed cell. */
    fun edit(index: Int, front: String, back: String?, example: String?) {
        setState(state.editedRow(index, front, back, example, env))
    }

    /** Toggle one row's type. */
    fun toggleType(index: Int) {
        setState(state.withTypeToggled(index, env))
    }

    /** Record the "learn soon" toggle. */
    fun changeLearnSoon(enabled: Boolean) {
        // Plain copies: these toggles never re-parse, and languageToApply reads applyLanguage only
        // when it is asked for.
        setState(state.copy(learnSoon = enabled))
    }

    /** Record the "apply the suggested language" toggle. */
    fun changeApplyLanguage(apply: Boolean) {
        setState(state.copy(applyLanguage = apply))
    }
}
