/*
 * Maps ISO day numbers to weekdays, and ofIso returns null for any number outside 1 to 7.
 */
package xyz.velmelix.memo.core.reminders

/** [iso] folgt ISO 8601 (Montag = 1 … Sonntag = 7). */
enum class Weekday(val iso: Int) {
    MONDAY(1),
    TUESDAY(2),
    WEDNESDAY(3),
    THURSDAY(4),
    FRIDAY(5),
    SATURDAY(6),
    SUNDAY(7),
    ;

    companion object {
        fun ofIso(iso: Int): Weekday? = entries.firstOrNull { it.iso == iso }
    }
}
