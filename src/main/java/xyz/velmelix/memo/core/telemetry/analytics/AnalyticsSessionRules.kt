package xyz.velmelix.memo.core.telemetry.analytics

/** Rules for app_open sessions. */
internal object AnalyticsSessionRules {
    /** Background gap after which an app open starts a new session. */
    const val APP_OPEN_GAP_MILLIS: Long = 30L * 60L * 1000L
}
