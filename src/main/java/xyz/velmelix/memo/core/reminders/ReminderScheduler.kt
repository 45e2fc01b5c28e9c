package xyz.velmelix.memo.core.reminders

/** Per-platform user-notification scheduler. */
interface ReminderScheduler {
    /** Asks for notification permission if not granted yet; true when allowed to post. */
    suspend fun ensurePermission(): Boolean

    /** Schedules reminders for [schedule], using [texts]. */
    fun apply(schedule: ReminderSchedule, texts: ReminderTexts)
}
