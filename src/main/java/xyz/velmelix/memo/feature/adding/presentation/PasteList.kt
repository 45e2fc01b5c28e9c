/*
 * Pure functions that turn the paste screen's state plus one user input into the next state.
 * `parsed` reads the raw text with a hint made from the target set's language and the user's
 * delimiter and swap choices, then plans every row against the environment's items. Swap, target
 * change, row edit and type toggle rebuild the parsed rows and call `replanned`, which plans again
 * but keeps earlier selections by position. Include toggles change only the flag and never
 * re-plan.
 */
package xyz.velmelix.memo.feature.adding.presentation

import xyz.velmelix.memo.feature.adding.domain.AddChanges
import xyz.velmelix.memo.feature.adding.domain.Delimiter
import xyz.velmelix.memo.feature.adding.domain.ParseHint
import xyz.velmelix.memo.feature.adding.domain.ParsedRow
import xyz.velmelix.memo.feature.adding.domain.PlannedRow
import xyz.velmelix.memo.feature.adding.domain.buildAddChanges
import xyz.velmelix.memo.feature.adding.domain.canInclude
import xyz.velmelix.memo.feature.adding.domain.edited
import xyz.velmelix.memo.feature.adding.domain.guessLanguage
import xyz.velmelix.memo.feature.adding.domain.includedByDefault
import xyz.velmelix.memo.feature.adding.domain.parseItemLines
import xyz.velmelix.memo.feature.adding.domain.planRows
import xyz.velmelix.memo.feature.adding.domain.swapped
import xyz.velmelix.memo.training.LearningItemType

/**
 * The logic of the paste screen as data → data functions — stateless translations from
 * "state + input" to "new state".
 */

/** Set id used when planning rows for a new set created by this paste. */
const val NEW_SET_PLAN_ID = "\u0000new-set"

private fun planSetId(target: PasteTarget): String =
    when (target) {
        is PasteTarget.Existing -> target.setId
        is PasteTarget.NewSet -> NEW_SET_PLAN_ID
    }

/**
 * Only an existing set has a language to offer as a hint; a new set yields null.
 */
private fun language(
    target: PasteTarget,
    env: PasteEnvironment,
): String? = (target as? PasteTarget.Existing)?.let { env.languageOf(it.setId) }

/**
 * Pairs planned rows with prior selections by index, so callers must keep the row count and order;
 * every caller here maps or replaces rows one for one.
 */
private fun previewRows(
    previous: PasteListState,
    rows: List<ParsedRow>,
    preserveSelection: List<PreviewRow>?,
    env: PasteEnvironment,
): List<PreviewRow> {
    // Reads the set id from `previous.target`, so `withTarget` must copy in the new target before
    // calling this.
    val planned = planRows(rows, env.items(), planSetId(previous.target), env.isUntrained)
    return planned.mapIndexed { index, entry ->
        val (row, status) = entry
        // Re-planning keeps the user's selection only where the decision (status kind)
        // didn't change; new decisions get their defaults (`includedByDefault` rule).
        val prior = preserveSelection?.getOrNull(index)
        // Row 3 that was deselected and keeps the same status class stays deselected; if its
        // status class changes, or it can no longer be included, it gets `includedByDefault`
        // instead.
        val kept = prior != null && prior.status::class == status::class && status.canInclude
        // The `!!` cannot fail, because `kept` is true only when `prior` is non-null.
        PreviewRow(row, status, if (kept) prior!!.included else status.includedByDefault)
    }
}

/**
 * Re-plans against the current rows' selections, unlike `parsed`, which passes null and resets
 * every row to its default.
 */
private fun PasteListState.replanned(
    rows: List<ParsedRow>,
    env: PasteEnvironment,
): PasteListState = copy(rows = previewRows(this, rows, preserveSelection = this.rows, env = env))

/** Parse [text] and move to the preview. */
fun PasteListState.parsed(env: PasteEnvironment): PasteListState {
    // Worked out again from the target on every parse, so a new set always parses without a
    // language hint.
    val hintLanguage = language(target, env)
    val result = parseItemLines(text, ParseHint(hintLanguage, delimiterChoice, swapChoice))
    val declared = result.declaredLanguage
    // A language declared in the text wins; otherwise it is guessed from the rows' front sides
    // alone.
    val suggestion = declared ?: guessLanguage(result.rows.map(ParsedRow::front))
    // Store the format and the swap resolved from the text.
    return copy(
        step = PasteStep.PREVIEW,
        format = result.format,
        delimiter = result.delimiter,
        swapped = result.swapped,
        autoSwapped = result.autoSwapSuggested,
        issues = result.issues,
        rows = previewRows(this, result.rows, preserveSelection = null, env = env),
        targetLanguage = hintLanguage,
        suggestedLanguage = suggestion,
        applyLanguage = declared != null,
    )
}

/**
 * Re-parse with a forced delimiter or back to auto-detect — the user's choice survives
 * re-parses until it is changed again.
 */
fun PasteListState.withDelimiter(
    delimiter: Delimiter?,
    env: PasteEnvironment,
): PasteListState = copy(delimiterChoice = delimiter).parsed(env)

/** Swap the meanings of every row and re-plan. */
fun PasteListState.withSwap(env: PasteEnvironment): PasteListState =
    copy(
        swapChoice = !swapped,
        swapped = !swapped,
        autoSwapped = false,
    ).replanned(this.rows.map { it.row.swapped() }, env)

/**
 * Status depends on the set id the rows are planned against, so changing the target re-plans the
 * same rows; `suggestedLanguage` and `applyLanguage` are left as they were.
 */
fun PasteListState.withTarget(target: PasteTarget, env: PasteEnvironment): PasteListState =
    copy(target = target, targetLanguage = language(target, env)).replanned(this.rows.map(PreviewRow::row), env)

/** Toggle a row's import flag; rows that can't be included ignore the toggle. */
fun PasteListState.toggled(index: Int): PasteListState {
    // An out-of-range index returns the state unchanged.
    val row = rows.getOrNull(index) ?: return this
    if (!row.status.canInclude) return this
    // Only the inclusion flag changes, so no re-planning is needed; other rows keep their objects.
    return copy(rows = rows.toMutableList().apply { this[index] = row.copy(included = !row.included) })
}

/** "Select / deselect all"; rows that can't be included stay as they are. */
fun PasteListState.withAllIncluded(included: Boolean): PasteListState =
    copy(rows = this.rows.map { row -> if (row.status.canInclude) row.copy(included = included) else row })

/**
 * A user edit: re-plan the rows, keeping the selection for steady decisions.
 */
fun PasteListState.editedRow(
    index: Int,
    front: String,
    back: String?,
    example: String?,
    env: PasteEnvironment,
): PasteListState {
    // An out-of-range index returns the state unchanged.
    val row = rows.getOrNull(index) ?: return this
    return replanned(this.rows.map(PreviewRow::row).toMutableList().apply {
        this[index] = row.row.edited(front, back, example)
    }, env)
}

/** One-tap word↔phrase switch; re-planned. */
fun PasteListState.withTypeToggled(index: Int, env: PasteEnvironment): PasteListState {
    val row = rows.getOrNull(index)?.row ?: return this
    // WORD becomes PHRASE; any other type becomes WORD.
    val type = if (row.type == LearningItemType.WORD) LearningItemType.PHRASE else LearningItemType.WORD
    return replanned(this.rows.map(PreviewRow::row).toMutableList().apply {
        this[index] = row.edited(type = type)
    }, env)
}

/** The confirmed import as one changeset. */
fun PasteListState.changesFor(targetSetId: String): AddChanges =
    buildAddChanges(this.rows.map { PlannedRow(it.row, it.status) }, targetSetId) { rows[it].included }
