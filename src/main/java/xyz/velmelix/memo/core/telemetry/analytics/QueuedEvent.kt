package xyz.velmelix.memo.core.telemetry.analytics

/** One queued event as it sits in [AnalyticsQueue]. */
data class QueuedEvent(
    val id: Long,
    val name: String,
    val properties: Map<String, String>,
    val atMillis: Long,
)
