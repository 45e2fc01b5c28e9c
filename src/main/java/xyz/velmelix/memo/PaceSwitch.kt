package xyz.velmelix.memo

import xyz.velmelix.memo.training.learning.LearningPace

/**
 * A requested pace switch: the pace it changes [from] and the pace it
 * changes [to].
 */
internal data class PaceSwitch(
    val from: LearningPace,
    val to: LearningPace,
)
