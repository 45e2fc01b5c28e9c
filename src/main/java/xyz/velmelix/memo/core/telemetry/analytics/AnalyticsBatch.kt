package xyz.velmelix.memo.core.telemetry.analytics

/** One batch: a context plus its queued events. */
data class AnalyticsBatch(val context: AnalyticsContext, val events: List<QueuedEvent>)
