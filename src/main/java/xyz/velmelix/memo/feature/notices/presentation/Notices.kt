/*
 * Builds inbox and update notices and sums their counts for a badge: five waiting cards in one set
 * plus an update notice give 6.
 */
package xyz.velmelix.memo.feature.notices.presentation

import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.feature.update.domain.UpdateStatus
import xyz.velmelix.memo.training.learning.LearningSet

/**
 * The inbox-waiting notices to surface: one per set that has inbox entries, with the **active**
 * set first.
 */
fun buildNotices(
        inbox: List<InboxEntry>,
        sets: List<LearningSet>,
        activeSetId: String,
): List<AppNotice> {
    // Counts inbox entries per set id; the filter treats missing ids as zero, so getValue below
    // never throws.
    val perSet = inbox.groupingBy { it.setId }.eachCount()
    // Only sets are iterated, so entries with an unknown setId are dropped. The stable boolean
    // sort puts the active set first and keeps the others in input order.
    return sets
            .filter { (perSet[it.id] ?: 0) > 0 }
            .sortedByDescending { it.id == activeSetId }
            .map { set ->
                AppNotice.InboxWaiting(
                        setId = set.id,
                        setTitle = set.name.takeIf { it.isNotBlank() },
                        count = perSet.getValue(set.id),
                )
            }
}

/** The update notice for [status], or null for statuses that need no notice. */
fun updateNotice(status: UpdateStatus): AppNotice.Update? =
        when (status) {
            is UpdateStatus.UpToDate, is UpdateStatus.Stopped -> null
            else -> AppNotice.Update(status)
        }

/** Sum of the counts of all notices. */
fun List<AppNotice>.badgeCount(): Int = sumOf { it.count }
