package xyz.velmelix.memo.feature.training.presentation

import xyz.velmelix.memo.feature.tiles.domain.usesTiles
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.learning.CardDirection
import xyz.velmelix.memo.training.learning.LearningSettings
import xyz.velmelix.memo.training.learning.TrainingMode

/**
 * Whether the card has *some* recall exercise enabled — the typing modes (dictation only when it
 * is available), or build-a-sentence when its answer is assembled from word tiles.
 */
fun LearningSettings.hasRecallExercise(item: LearningItem, dictationAvailable: Boolean): Boolean =
    TrainingMode.WRITE_TRANSLATION in enabledModes ||
        (TrainingMode.DICTATION in enabledModes && dictationAvailable) ||
        (
            TrainingMode.BUILD_SENTENCE in enabledModes &&
                usesTiles(if (directionOf(TrainingMode.BUILD_SENTENCE) == CardDirection.BACK_TO_FRONT) item.front else item.back)
            )
