package xyz.velmelix.memo.training

/**
 * Describes one rejected import line: its 1-based number, the reason, and the original text. Both
 * the number and the text may be null.
 */
data class ImportIssue(
    val line: Int? = null,
    val message: String,
    val raw: String? = null
)
