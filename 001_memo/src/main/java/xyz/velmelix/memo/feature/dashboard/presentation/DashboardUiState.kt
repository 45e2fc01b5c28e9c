/*
 * Carries the dashboard's screen state; mastery progress, percentage and emptiness are derived
 * from the counts on each read rather than stored.
 */
package xyz.velmelix.memo.feature.dashboard.presentation

import androidx.compose.runtime.Immutable
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.training.learning.returning.ReturnStatus

@Immutable
data class DashboardUiState(
    val activeSetTitle: String? = null,
    val activeSetId: String = "",
    val totalCount: Int = 0,
    val dueCount: Int = 0,
    val masteredCount: Int = 0,
    val averageScoreText: String = "0.0",
    val decks: List<DeckUiModel> = emptyList(),
    val methods: List<TrainingMethod> = TrainingMethod.entries.filter { it.available },
    val sessionModes: List<TrainingMode> = emptyList(),
    val returnStatus: ReturnStatus = ReturnStatus.NONE,
) {
    /** Fraction in 0.0..1.0 for display. */
    val masteredProgress: Float
        get() = if (totalCount == 0) 0f else masteredCount.toFloat() / totalCount.toFloat()

    // Truncates, so 2 of 3 mastered gives 66, not 67.
    val masteredPercent: Int
        get() = (masteredProgress * 100).toInt()

    val isEmpty: Boolean
        get() = totalCount == 0
}
