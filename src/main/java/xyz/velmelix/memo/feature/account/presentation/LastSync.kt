/*
 * Buckets the time since the last sync into relative-time cases, coarsest last, for the view to
 * phrase.
 */
package xyz.velmelix.memo.feature.account.presentation

import xyz.velmelix.memo.core.text.CivilDate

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
