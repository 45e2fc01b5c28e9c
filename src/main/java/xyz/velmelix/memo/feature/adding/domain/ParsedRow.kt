package xyz.velmelix.memo.feature.adding.domain

import xyz.velmelix.memo.training.LearningItemType

/**
 * One candidate item read from pasted or imported text. [index] is the row's 1-based line number
 * in the text; a row without [back] goes to the Inbox.
 */
data class ParsedRow(
    val index: Int,
    val front: String,
    val back: String?,
    val example: String?,
    val type: LearningItemType,
    val tags: Set<String> = emptySet(),
    val issue: RowIssue? = null,
) {
    /** The row's line number in the pasted text. */
    val lineNo: Int get() = index
}
