/*
 * Holds one past answer for display: its time, training mode, grade and score change.
 */
package xyz.velmelix.memo.feature.sets.presentation

import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.TrainingMode

data class HistoryEntryUi(
    val timestampMillis: Long,
    val mode: TrainingMode,
    val grade: Grade,
    val scoreDelta: Double,
)
