/*
 * Turns pasted text into a capture for one set and then into an add plan. captureState yields
 * either a ready front or a word list, toggledWord rebuilds the front from picked words, and plan
 * sends a savable capture through planRows as a single row.
 */
package xyz.velmelix.memo.feature.adding.presentation

import xyz.velmelix.memo.feature.adding.domain.ParsedRow
import xyz.velmelix.memo.feature.adding.domain.edited
import xyz.velmelix.memo.feature.adding.domain.itemTypeOf
import xyz.velmelix.memo.feature.adding.domain.planRows

/** Pasted text with more words than this is offered word by word for selection. */
const val CAPTURE_MAX_WORDS = 5

/** Punctuation trimmed from the edges of captured words and fronts. */
private const val EDGE_PUNCTUATION = ".,;:!?\"'«»„“”‘’()[]{}…–—-"

/** Trims whitespace and [EDGE_PUNCTUATION] from both ends of [text]. */
internal fun trimEdgePunctuation(text: String): String =
    text.trim().trim { it in EDGE_PUNCTUATION || it.isWhitespace() }

/**
 * Classifies pasted text, whitespace collapsed: at most [CAPTURE_MAX_WORDS] words become
 * the front directly, with edge punctuation trimmed; longer text is split into words
 * for the learner to pick from.
 */
internal fun captureState(text: String, setId: String, source: String? = null): CaptureState {
    val collapsed = text.trim().replace(Regex("\\s+"), " ")
    // Words are counted after edge punctuation is stripped and empty tokens are dropped, so "—
    // hello , world" counts two words, not four.
    val words = collapsed.split(' ').map { trimEdgePunctuation(it) }.filter { it.isNotEmpty() }
    // Short text keeps its inner punctuation and only its ends are trimmed, so "(well, yes!)"
    // becomes the front "well, yes".
    return if (words.size <= CAPTURE_MAX_WORDS) {
        CaptureState(
            text = collapsed,
            front = trimEdgePunctuation(collapsed),
            setId = setId,
            source = source,
        )
    } else {
        CaptureState(text = collapsed, words = words, setId = setId, source = source)
    }
}

/**
 * Toggles one offered word into or out of the selection. The front is the selected
 * words joined in their original order, not in tap order.
 */
internal fun CaptureState.toggledWord(index: Int): CaptureState {
    if (index !in words.indices) return this
    // Tapping index 2 and then index 0 of [a, b, c] gives the front "a c"; tapping a selected
    // index again removes it.
    val chosen = if (index in selected) selected - index else selected + index
    return copy(
        selected = chosen,
        front = chosen.sorted().joinToString(" ") { words[it] },
        hint = null,
    )
}

/** Plans the capture as a single row in the set it was offered for. */
internal fun CaptureState.plan(env: PasteEnvironment, merge: Boolean = false): QuickAddPlan {
    if (!canSave) return QuickAddPlan.Nothing
    val row = ParsedRow(1, front, translation, example, itemTypeOf(front.trim())).edited()
    // planRows gets a one-row list, and single() takes its one result, throwing unless there is
    // exactly one.
    val planned = planRows(
        listOf(row),
        env.items(),
        setId,
        env.isUntrained,
    ).single()
    return planned.toQuickPlan(setId, merge, source)
}
