package xyz.velmelix.memo.core.telemetry.analytics

/** Records product analytics events. */
interface Analytics {
    /** Record [event]. */
    fun track(event: AnalyticsEvent)
}
