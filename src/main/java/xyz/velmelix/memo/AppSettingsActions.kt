/*
 * Applies settings changes to AppState. Each function updates the in-memory property the UI reads,
 * and the language, theme, reminder and learning settings are also persisted. resetSettings calls
 * the single-setting functions, so their persistence, analytics and permission steps also run
 * during a reset.
 */
package xyz.velmelix.memo

import kotlinx.coroutines.launch
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.reminders.ReminderSchedule
import xyz.velmelix.memo.core.settings.SettingsKeys
import xyz.velmelix.memo.core.telemetry.CrashReporting
import xyz.velmelix.memo.core.telemetry.analytics.AnalyticsEvent
import xyz.velmelix.memo.core.ui.text.uiText
import xyz.velmelix.memo.core.ui.theme.ThemeMode
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.status_crash_reports_off
import xyz.velmelix.memo.resources.status_reminders_denied
import xyz.velmelix.memo.resources.status_settings_reset
import xyz.velmelix.memo.resources.status_test_error_sent
import xyz.velmelix.memo.training.learning.LearningSettings

/** The user-facing settings changes ([AppState] language/reminder/theme/crash-report pickers). */
internal fun AppState.changeLanguage(language: AppLanguage) {
    appLanguage = language
    settingsStore.putString(SettingsKeys.APP_LANGUAGE, language.toStored())
}

internal fun AppState.changeReminder(updated: ReminderSchedule) {
    // Logs an analytics event only when the active flag actually flips. It persists the schedule
    // before updating the in-memory copy.
    fun commit() {
        if (updated.isActive != reminderSchedule.isActive) {
            analytics.track(AnalyticsEvent.ReminderToggled(updated.isActive))
        }
        reminderStore.save(updated)
        reminderSchedule = updated
    }

    // Turning reminders on needs the notification permission first.
    if (updated.isActive && !reminderSchedule.isActive) {
        // The permission check runs inside scope, so reminderSchedule keeps its old value until
        // permission is granted. A denial only sets a status message.
        scope.launch {
            if (reminderScheduler.ensurePermission()) {
                commit()
            } else {
                statusMessage = uiText(Res.string.status_reminders_denied)
            }
        }
    } else {
        // Turning reminders off, or editing a schedule that is already active, needs no permission
        // and commits at once.
        commit()
    }
}

internal fun AppState.changeTheme(mode: ThemeMode) {
    themeMode = mode
    settingsStore.putString(SettingsKeys.THEME, mode.toStored())
}

internal fun AppState.changeCrashReports(enabled: Boolean) {
    // crashReporting may be null, but the choice is still recorded in crashReportsEnabled.
    crashReporting?.setEnabled(enabled)
    crashReportsEnabled = enabled
}

/** Deliberate "did breakage-capture actually work?" check (Settings -> For testing). */
internal fun AppState.sendTestError() {
    // The report call runs whether or not sent is true. sent only chooses which status message is
    // shown.
    val sent = crashReporting != null && crashReportsEnabled
    CrashReporting.reporter.report(
        IllegalStateException("Aprenzo test error (Settings → For testing)"),
        "settings.testing"
    )
    statusMessage = uiText(
        if (sent) {
            Res.string.status_test_error_sent
        } else {
            Res.string.status_crash_reports_off
        }
    )
}

/** Persists an updated [LearningSettings] and bumps [settingsRevision]. */
internal fun AppState.changeLearningSettings(updated: LearningSettings) {
    learningSettings.save(updated)
    settingsRevision++
}

/** Resets language, theme, reminders and all learning settings to their defaults. */
internal fun AppState.resetSettings() {
    learningSettings.save(LearningSettings())
    changeLanguage(AppLanguage.SYSTEM)
    // If the default schedule is active while the current one is not, this starts an asynchronous
    // permission request. A denial can then replace the reset message set below.
    changeReminder(ReminderSchedule())
    changeTheme(ThemeMode.SYSTEM)
    settingsRevision++
    settingsResetKey++
    statusMessage = uiText(Res.string.status_settings_reset)
}
