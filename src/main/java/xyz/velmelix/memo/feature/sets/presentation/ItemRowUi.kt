/*
 * Carries one item's row for display: texts, phrase flag, learning state, score and a nullable
 * nextInDays.
 */
package xyz.velmelix.memo.feature.sets.presentation

import xyz.velmelix.memo.training.learning.LearningState

data class ItemRowUi(
    val id: String,
    val front: String,
    val back: String,
    val isPhrase: Boolean,
    val state: LearningState,
    val score: Double,
    val nextInDays: Long?,
)
