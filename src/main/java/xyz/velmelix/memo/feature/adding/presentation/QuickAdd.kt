/*
 * Turns one typed line into a quick-add plan. The line is parsed with the target set's language
 * hint and planned against all existing items as a one-row paste, and the resulting row status
 * chooses between an add, a hint or nothing. Translations are merged only when the caller passes
 * merge, which lets the hint's merge action replay the same line.
 */
package xyz.velmelix.memo.feature.adding.presentation

import xyz.velmelix.memo.feature.adding.domain.ParseHint
import xyz.velmelix.memo.feature.adding.domain.PlannedRow
import xyz.velmelix.memo.feature.adding.domain.RowStatus
import xyz.velmelix.memo.feature.adding.domain.buildAddChanges
import xyz.velmelix.memo.feature.adding.domain.parseQuickAddLine
import xyz.velmelix.memo.feature.adding.domain.planRows

/** How many recent adds the quick-add strip keeps for undo. */
const val QUICK_ADD_CHIPS = 6

/**
 * Plans a one-line quick add: parses [line] with the set's language hint, then builds a direct add
 * to [setId]. With [merge], a word whose translations differ from the existing one is added too.
 */
fun planQuickAdd(line: String, setId: String, env: PasteEnvironment, merge: Boolean = false): QuickAddPlan {
    // When the parser returns null, the plan is Nothing and no hint is shown.
    val row = parseQuickAddLine(line, ParseHint(env.languageOf(setId))) ?: return QuickAddPlan.Nothing
    // Planning a one-element list yields exactly one row, which single() relies on; otherwise it
    // throws.
    val planned = planRows(
        rows = listOf(row),
        existing = env.items(),
        targetSetId = setId,
        isUntrained = env.isUntrained,
    ).single()
    return planned.toQuickPlan(setId, merge)
}

fun PlannedRow.toQuickPlan(setId: String, merge: Boolean, source: String? = null): QuickAddPlan {
    // Adds the row to the set; inbox drafts are tagged with [source].
    fun add(): QuickAddPlan.Add {
        // The filter accepts every row because this row is the only one passed.
        val changes = buildAddChanges(listOf(this), setId) { true }
        return QuickAddPlan.Add(
            changes.copy(inbox = changes.inbox.map { it.copy(source = source) }),
            row,
        )
    }

    return when (val current = status) {
        RowStatus.New,
        is RowStatus.MoveFromSet,
        RowStatus.ToInbox,
        -> add()
        is RowStatus.MergeTranslations -> if (merge) {
            // Merge is true only when the same line is submitted again through the hint's merge
            // action.
            add()
        } else {
            QuickAddPlan.Hint(
                QuickAddHint.AlreadyInSet(current.existing.front, canMerge = true),
            )
        }
        is RowStatus.Duplicate -> QuickAddPlan.Hint(
            QuickAddHint.AlreadyInSet(current.existing.front, canMerge = false),
        )
        is RowStatus.InOtherSet -> QuickAddPlan.Hint(QuickAddHint.InOtherSet(current.existing.setId))
        is RowStatus.Issue -> QuickAddPlan.Hint(QuickAddHint.Issue(current.issue))
        is RowStatus.RepeatedInPaste -> QuickAddPlan.Nothing
    }
}
