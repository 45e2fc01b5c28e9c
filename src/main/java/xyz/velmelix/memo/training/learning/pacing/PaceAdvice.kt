package xyz.velmelix.memo.training.learning.pacing

import xyz.velmelix.memo.training.learning.LearningPace

/**
 * What the advisor suggests and why.
 */
data class PaceAdvice(
    val suggested: LearningPace,
    val reason: PaceReason,
) {
    /** True unless the advice is to go faster. */
    val isLower: Boolean get() = reason != PaceReason.GOING_EASY
}
