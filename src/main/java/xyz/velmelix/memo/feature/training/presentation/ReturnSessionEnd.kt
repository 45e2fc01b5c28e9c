package xyz.velmelix.memo.feature.training.presentation

/**
 * Why the return phase ended — the content of the finale card. [warmUp] marks the end of a
 * warm-up rather than a regular return.
 */
data class ReturnSessionEnd(
    val warmUp: Boolean,
    val caughtUp: Boolean,
    val capUsed: Boolean,
    val left: Int,
)
