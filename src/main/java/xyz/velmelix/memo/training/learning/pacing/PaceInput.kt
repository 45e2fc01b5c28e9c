package xyz.velmelix.memo.training.learning.pacing

import xyz.velmelix.memo.training.learning.LearningPace

/** Everything one evaluation needs, gathered in one place. */
data class PaceInput(
    val pace: LearningPace,
    val today: Long,
    val days: List<PaceDay>,
    val trainingDays: Int,
    val reviewAnswers: Int,
    val reviewCorrect: Int,
    /** The learner is mid catch-up. */
    val returning: Boolean = false,
    /** Day threshold of a quiet period; null when there is none. */
    val quietUntilDay: Long? = null,
)
