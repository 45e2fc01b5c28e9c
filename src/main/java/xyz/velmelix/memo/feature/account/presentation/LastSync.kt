/*
 * Buckets the time since the last sync into relative-time cases, coarsest last, for the view to
 * phrase.
 */
package xyz.velmelix.memo.feature.account.presentation

import xyz.velmelix.memo.core.text.CivilDate
import xyz.velmelix.memo.core.reminders.MINUTES_PER_DAY
import xyz.velmelix.memo.core.text.civilDate

/** When the last sync ran, in a form the view can phrase as a relative time. */
sealed interface LastSync {
    data object Never : LastSync

    data object JustNow : LastSync

    /**
     * From lastSync, whole minutes from 1 to 59.
     */
    data class MinutesAgo(val minutes: Int) : LastSync

    data class HoursAgo(val hours: Int) : LastSync

    /** More than a day ago: shown as a date. */
    data class OnDate(val date: CivilDate) : LastSync
}

/*
 * Maps a last-sync time and now, both in milliseconds, to a LastSync bucket.
 */
fun lastSync(lastSyncAt: Long?, nowMillis: Long): LastSync {
    if (lastSyncAt == null) return LastSync.Never
    // Whole minutes, with negative gaps clamped to zero; a gap of 150,000 ms gives MinutesAgo(2).
    val minutes = ((nowMillis - lastSyncAt) / 60_000L).coerceAtLeast(0)
    return when {
        minutes < 1 -> LastSync.JustNow
        minutes < 60 -> LastSync.MinutesAgo(minutes.toInt())
        minutes < MINUTES_PER_DAY -> LastSync.HoursAgo((minutes / 60).toInt())
        else -> LastSync.OnDate(civilDate(lastSyncAt))
    }
}
