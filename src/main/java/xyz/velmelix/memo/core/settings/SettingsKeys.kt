/*
 * String constants that name stored settings; dotted prefixes group related entries, such as the
 * two privacy flags.
 */
package xyz.velmelix.memo.core.settings

object SettingsKeys {
    const val APP_LANGUAGE = "app_language"
    const val THEME = "app_theme"
    const val CAPTURE_SET = "adding.capture_set"

    // Privacy controls.
    const val CRASH_REPORTS = "privacy.crash_reports"
    const val USAGE_STATS = "privacy.usage_stats"
}
