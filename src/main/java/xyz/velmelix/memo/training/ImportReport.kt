package xyz.velmelix.memo.training

/** What one import file gave: the items kept, the issues of the lines left out, and its language. */
data class ImportReport(
    val items: List<LearningItem>,
    val issues: List<ImportIssue>,
    val language: String?,
)
