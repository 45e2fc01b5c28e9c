/*
 * Turns a reminder setting into a sorted list of minutes after midnight, built either from
 * explicit times or from a range walked in fixed steps.
 */
package xyz.velmelix.memo.core.reminders

/**
 * Wann am Tag erinnert wird — reine Daten, in Minuten nach Mitternacht.
 */
sealed interface ReminderTimes {

    val minutesOfDay: List<Int>

    data class AtTimes(val minutes: List<Int>) : ReminderTimes {
        override val minutesOfDay: List<Int> =
            minutes.filter { it in 0..<MINUTES_PER_DAY }.distinct().sorted()
    }

    data class Every(
        val fromMinute: Int,
        val toMinute: Int,
        val stepMinutes: Int,
    ) : ReminderTimes {
        override val minutesOfDay: List<Int> = when {
            stepMinutes <= 0 -> emptyList()
            fromMinute !in 0..<MINUTES_PER_DAY -> emptyList()
            toMinute < fromMinute -> emptyList()
            else -> (fromMinute..toMinute.coerceAtMost(MINUTES_PER_DAY - 1)).step(stepMinutes).toList()
        }
    }

    companion object {
        /** Intervallabstände in Minuten. */
        val STEPS: List<Int> = listOf(30, 60, 120, 180)

        val DEFAULT_AT = AtTimes(listOf(19 * 60))
        val DEFAULT_EVERY = Every(fromMinute = 9 * 60, toMinute = 18 * 60, stepMinutes = 60)
    }
}
