/*
 * Models a weekly reminder schedule and turns it into concrete trigger offsets: upcoming walks
 * forward day by day from today, pairing each weekday in days with every configured minute, and
 * minutesUntilNext takes the first result. encode and decode round-trip the schedule through a
 * semicolon-separated string, and decode falls back to the disabled default on bad input.
 */
package xyz.velmelix.memo.core.reminders

/** The recurring-reminder configuration: on/off, which times, which days. */
data class ReminderSchedule(
    val enabled: Boolean = false,
    val times: ReminderTimes = ReminderTimes.DEFAULT_AT,
    val days: Set<Weekday> = Weekday.entries.toSet(),
) {

    /** True when enabling this schedule will actually fire something. */
    val isActive: Boolean
        get() = enabled && days.isNotEmpty() && times.minutesOfDay.isNotEmpty()

    /**
     * The next [limit] trigger instants as *minutes from now*.
     * [todayIso] is today as [Weekday.ofIso]; [nowMinuteOfDay] the current time;
     * a candidate exactly *now* never fires (strictly in the future).
     */
    fun upcoming(todayIso: Int, nowMinuteOfDay: Int, limit: Int): List<Int> {
        // The isActive check keeps the loop below finite: at least one day and one minute exist,
        // so later days keep adding positive offsets.
        if (!isActive || limit <= 0) return emptyList()
        val out = mutableListOf<Int>()
        var dayOffset = 0
        // Walks forward day by day until enough triggers are collected.
        while (out.size < limit) {
            // Wraps within ISO weekdays 1..7; for example, todayIso 7 with dayOffset 1 gives
            // ((7-1+1)%7)+1 = 1.
            val iso = ((todayIso - 1 + dayOffset) % 7) + 1
            val day = Weekday.ofIso(iso)
            if (day in days) {
                for (minute in times.minutesOfDay) {
                    // At 23:00 (1380), an 08:00 trigger (480) tomorrow is 1*1440+480-1380 = 540
                    // minutes away; earlier times today give until <= 0 and are skipped.
                    val until = dayOffset * MINUTES_PER_DAY + minute - nowMinuteOfDay
                    if (until > 0) {
                        out += until
                        // The break leaves only the inner loop; the while condition then ends the
                        // walk.
                        if (out.size == limit) break
                    }
                }
            }
            dayOffset += 1
        }
        return out
    }

    /** Minutes from now until the next trigger; null if nothing can fire. */
    fun minutesUntilNext(todayIso: Int, nowMinuteOfDay: Int): Int? =
        upcoming(todayIso, nowMinuteOfDay, 1).firstOrNull()

    /** Persistence form, read back by [decode]. */
    fun encode(): String {
        val timesEnc = when (val t = times) {
            is ReminderTimes.AtTimes -> "A:" + t.minutesOfDay.joinToString(",")
            is ReminderTimes.Every -> "E:${t.fromMinute},${t.toMinute},${t.stepMinutes}"
        }
        // Days are sorted by iso so that equal sets always encode to the same string.
        val daysEnc = days.sortedBy { it.iso }.joinToString(",") { it.iso.toString() }
        return listOf(if (enabled) "1" else "0", timesEnc, daysEnc).joinToString(";")
    }

    companion object {
        /** Parses [encode] output; anything malformed decodes to the disabled default. */
        fun decode(text: String?): ReminderSchedule {
            if (text == null) return ReminderSchedule()
            val parts = text.split(";")
            if (parts.size != 3) return ReminderSchedule()

            val timesParts = parts[1].substringAfter(':', "").split(",")
                .filter { it.isNotEmpty() }
                .map { it.toIntOrNull() ?: return ReminderSchedule() }
            val times: ReminderTimes = when (parts[1].substringBefore(':')) {
                "A" -> ReminderTimes.AtTimes(timesParts.filter { it in 0..(MINUTES_PER_DAY - 1) })
                "E" -> if (timesParts.size == 3) {
                    ReminderTimes.Every(timesParts[0], timesParts[1], timesParts[2])
                } else (return ReminderSchedule())
                else -> return ReminderSchedule()
            }
            // Entries that don't parse as Int are skipped.
            val days = parts[2].split(",")
                .mapNotNull { it.toIntOrNull()?.let(Weekday::ofIso) }
                .toSet()

            return ReminderSchedule(
                enabled = parts[0] == "1",
                times = times,
                days = days,
            )
        }
    }
}

/** Minutes in a day. */
const val MINUTES_PER_DAY = 24 * 60

/** Formats a minute-of-day as zero-padded 24-hour "HH:mm". */
fun formatMinuteOfDay(minuteOfDay: Int): String =
    "${(minuteOfDay / 60).toString().padStart(2, '0')}:${(minuteOfDay % 60).toString().padStart(2, '0')}"
