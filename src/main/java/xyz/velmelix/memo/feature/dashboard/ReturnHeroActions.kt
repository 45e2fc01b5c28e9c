package xyz.velmelix.memo.feature.dashboard

/**
 * The Dashboard's Return-Loop handlers. Every hook defaults to a no-op so
 * callers pass only what they wire.
 */
class ReturnHeroActions(
    val onEndReturn: () -> Unit = {},
    val onSpread: () -> Unit = {},
    val onOneMoreSession: () -> Unit = {},
)
