/*
 * Turns a filter choice into a test on an item's learning state and score, used to narrow item
 * lists.
 */
package xyz.velmelix.memo.feature.sets.presentation

import xyz.velmelix.memo.training.learning.LearningState

/** Filters items by learning state and score. */
enum class ItemFilter {
    ALL, NEW, LEARNING, MASTERED, HARD, SUSPENDED;

    fun matches(state: LearningState, score: Double): Boolean = when (this) {
        ALL -> true
        NEW -> state == LearningState.NEW
        LEARNING -> state.inWorkingSet
        MASTERED -> state == LearningState.REVIEW
        // HARD checks only the score, so it overlaps other filters; a NEW item with score -0.5
        // matches both NEW and HARD.
        HARD -> score < 0
        SUSPENDED -> state == LearningState.SUSPENDED
    }
}
