package xyz.velmelix.memo.core.telemetry.analytics

/** Environment metadata attached to analytics events. */
data class AnalyticsContext(
    val installId: String,
    val platform: String,
    val build: Int,
    val os: String,
    val language: String,
    val installWeek: String,
)
