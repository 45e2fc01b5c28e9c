/*
 * Persists one reminder schedule as a single string setting: load decodes whatever is stored under
 * KEY, and save writes the encoded form back.
 */
package xyz.velmelix.memo.core.reminders

import xyz.velmelix.memo.core.settings.AppSettingsStore

class ReminderStore(private val store: AppSettingsStore) {

    fun load(): ReminderSchedule = ReminderSchedule.decode(store.getString(KEY))

    fun save(schedule: ReminderSchedule) {
        store.putString(KEY, schedule.encode())
    }

    companion object {
        const val KEY = "reminder_schedule"
    }
}
