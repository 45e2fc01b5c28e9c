package xyz.velmelix.memo.training.learning.returning

/**
 * The outcome of one evaluation pass: the current [phase], the [record],
 * and whether evaluation [changed] state.
 */
data class ReturnEvaluation(
    val phase: ReturnPhase,
    val record: ReturnRecord?,
    val changed: Boolean,
)
