/*
 * Records the planned outcome for one input row as a closed set of cases, each carrying only what
 * that case needs: the matching LearningItem, a merged item, the line number of an earlier repeat,
 * or a RowIssue.
 */
package xyz.velmelix.memo.feature.adding.domain

import xyz.velmelix.memo.training.LearningItem

/**
 * Because the interface is sealed, a when over a status can cover every case without an else
 * branch, so adding a case breaks such whens until it is handled.
 */
sealed interface RowStatus {
    /** Clean new row. */
    data object New : RowStatus

    /** Matches an [existing] item. */
    data class Duplicate(val existing: LearningItem) : RowStatus

    /** Same front as [existing] with a different back; [merged] holds the combined item. */
    data class MergeTranslations(val existing: LearningItem, val merged: LearningItem) : RowStatus

    /** The front exists as [existing] in a set it could be moved from. */
    data class MoveFromSet(val existing: LearningItem) : RowStatus

    /** The front exists as [existing] in another set. */
    data class InOtherSet(val existing: LearningItem) : RowStatus

    /** Repeat of an earlier row of the same paste, first seen at [firstLineNo]. */
    data class RepeatedInPaste(val firstLineNo: Int) : RowStatus

    /** The row goes to the inbox. */
    data object ToInbox : RowStatus

    /** The row has an [issue]. */
    data class Issue(val issue: RowIssue) : RowStatus
}
