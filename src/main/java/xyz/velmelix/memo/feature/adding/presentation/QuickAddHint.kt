/*
 * Reasons a quick-add line is not added; toQuickPlan builds each one from the matching row status.
 */
package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.Immutable
import xyz.velmelix.memo.feature.adding.domain.RowIssue

/** Why a line was not added. */
@Immutable
sealed interface QuickAddHint {
    /** The word already exists in the set; [canMerge] tells whether its translations can be merged. */
    data class AlreadyInSet(val front: String, val canMerge: Boolean) : QuickAddHint

    /**
     * Carries the id of the set that already holds the word.
     */
    data class InOtherSet(val setId: String) : QuickAddHint

    data class Issue(val issue: RowIssue) : QuickAddHint
}
