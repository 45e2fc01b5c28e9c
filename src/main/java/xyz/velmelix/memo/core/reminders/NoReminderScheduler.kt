/*
 * Reminder scheduler for targets without background reminders: permission is always refused and
 * apply does nothing.
 */
package xyz.velmelix.memo.core.reminders

/** No background scheduling: permission is never granted and schedules are ignored. */
object NoReminderScheduler : ReminderScheduler {
    override suspend fun ensurePermission(): Boolean = false

    override fun apply(schedule: ReminderSchedule, texts: ReminderTexts) = Unit
}
