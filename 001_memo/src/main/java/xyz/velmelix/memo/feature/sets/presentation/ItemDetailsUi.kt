/*
 * Gathers what a details view shows for one item: its text, learning state, score with threshold
 * and range, review timing, answer counts and HistoryEntryUi history.
 */
package xyz.velmelix.memo.feature.sets.presentation

import kotlin.ranges.ClosedFloatingPointRange
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.LearningState

data class ItemDetailsUi(
    val id: String,
    val front: String,
    val speech: String = "",
    val back: String,
    val example: String?,
    val isPhrase: Boolean,
    val state: LearningState,
    val score: Double,
    val masteryThreshold: Double,
    val scoreRange: ClosedFloatingPointRange<Double>,
    val startedAtMillis: Long?,
    val lastAnswerAtMillis: Long?,
    val memory: MemoryUi?,
    val nextReviewAtMillis: Long?,
    val nextInDays: Long?,
    val answers: Int,
    val correctAnswers: Int,
    val answerDays: Int,
    val lastGrades: List<Grade>,
    val history: List<HistoryEntryUi>,
) {
    /**
     * Integer division truncates, so 2 correct of 3 answers gives 200 / 3 = 66; zero answers gives
     * 0 rather than dividing by zero.
     */
    val correctPercent: Int get() = if (answers == 0) 0 else correctAnswers * 100 / answers
}
