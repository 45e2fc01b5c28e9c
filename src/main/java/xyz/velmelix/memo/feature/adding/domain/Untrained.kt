package xyz.velmelix.memo.feature.adding.domain

import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningState

/**
 * An item is untrained when it has no progress yet, or is still NEW with no reviews
 * and no score.
 */
internal fun ItemProgress?.isUntrained(): Boolean = this == null ||
    state == LearningState.NEW && reviewCount == 0 && score == 0.0
