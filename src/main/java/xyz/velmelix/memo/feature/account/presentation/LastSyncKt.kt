/*
 * Maps a last-sync time and now, both in milliseconds, to a LastSync bucket.
 */
@file:JvmName("LastSyncKt")

package xyz.velmelix.memo.feature.account.presentation

import xyz.velmelix.memo.core.reminders.MINUTES_PER_DAY
import xyz.velmelix.memo.core.text.civilDate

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
