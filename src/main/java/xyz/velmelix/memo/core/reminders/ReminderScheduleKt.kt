@file:JvmName("ReminderScheduleKt")

package xyz.velmelix.memo.core.reminders

/** Minutes in a day. */
const val MINUTES_PER_DAY = 24 * 60

/** Formats a minute-of-day as zero-padded 24-hour "HH:mm". */
fun formatMinuteOfDay(minuteOfDay: Int): String =
    "${(minuteOfDay / 60).toString().padStart(2, '0')}:${(minuteOfDay % 60).toString().padStart(2, '0')}"
