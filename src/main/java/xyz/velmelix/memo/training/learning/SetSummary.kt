package xyz.velmelix.memo.training.learning

// Item counts of a set by learning state.
data class SetSummary(
    val total: Int,
    val new: Int,
    val learning: Int,
    val review: Int,
    val dueReviews: Int,
    val suspended: Int,
    val negativeScore: Int,
)
