/*
 * Holds one deck card's counts and derives its mastered fraction and a whole-number percentage
 * from them.
 */
package xyz.velmelix.memo.feature.dashboard.presentation

/**
 * A deck/set as the dashboard shows it.
 */
data class DeckUiModel(
    val id: String,
    val title: String?,
    val itemCount: Int,
    val masteredCount: Int,
    val selected: Boolean,
    /** Items whose review date has passed. */
    val dueReviews: Int = 0,
) {
    /** Fraction of mastered items in 0..1; 0 for an empty deck. */
    val progress: Float
        get() = if (itemCount == 0) 0f else masteredCount.toFloat() / itemCount.toFloat()

    /**
     * The value is truncated, not rounded; 2 of 3 mastered gives 66.
     */
    val progressPercent: Int
        get() = (progress * 100).toInt()
}
