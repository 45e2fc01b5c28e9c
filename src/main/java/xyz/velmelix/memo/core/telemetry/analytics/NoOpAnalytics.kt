package xyz.velmelix.memo.core.telemetry.analytics

/** Analytics that tracks nothing. */
public object NoOpAnalytics : Analytics {
    override fun track(event: AnalyticsEvent) = Unit
}
