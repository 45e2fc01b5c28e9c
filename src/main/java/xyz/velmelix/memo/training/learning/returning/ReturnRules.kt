/*
 * Decides from day numbers whether a set is in a return period after a break, and starts, keeps or
 * ends its ReturnRecord. evaluate first looks for a break of at least MISSED_DAYS missed days;
 * otherwise it hands a running record to evaluateRunning. Each result carries the record and a
 * changed flag that is set whenever the record changed.
 */
package xyz.velmelix.memo.training.learning.returning

import xyz.velmelix.memo.training.learning.DAY_MILLIS
import xyz.velmelix.memo.training.learning.epochDay

object ReturnRules {
    const val MISSED_DAYS = 3

    const val WARMUP_CARDS = 10

    const val MAX_DAYS = 14

    const val SPREAD_OFFER_DAYS = 7

    private const val NOTICE_DAYS = 2

    /**
     * Example: cap 100 gives 50, and cap 40 gives the floor of 30.
     */
    fun enterThreshold(cap: Int): Int = maxOf(30, cap / 2)

    /**
     * Example: cap 100 gives 25, and cap 20 gives the floor of 10.
     */
    fun exitThreshold(cap: Int): Int = maxOf(10, cap / 4)

    /**
     * Counts the days strictly between the two days. Active on day 10 and today 14 gives 3; the
     * same or the next day gives 0; it is null if the user was never active.
     */
    fun missedDays(lastActiveDay: Long?, today: Long): Int? =
        lastActiveDay?.let { (today - it - 1).coerceAtLeast(0).toInt() }

    fun evaluate(
        record: ReturnRecord?,
        lastActiveDay: Long?,
        today: Long,
        backlog: Int,
        cap: Int,
        forceEnter: Boolean = false,
    ): ReturnEvaluation {
        val missed = missedDays(lastActiveDay, today)
        val longAbsent = lastActiveDay != null && lastActiveDay < today &&
            missed != null && missed >= MISSED_DAYS

        if (longAbsent) {
            // A record started after this break already covers it
            val handled = record != null && record.startDay > lastActiveDay!! &&
                (record.isRunning || record.endReason == ReturnEndReason.DISMISSED)
            if (handled) {
                return if (record!!.isRunning) {
                    evaluateRunning(record, lastActiveDay, today, backlog, cap)
                } else {
                    ReturnEvaluation(ReturnPhase.NONE, record, changed = false)
                }
            }
            // A running record from before this break is closed as NEW_BREAK; a record that had
            // already ended passes through unchanged.
            val ended = record?.takeIf { it.isRunning }?.copy(endDay = today, endReason = ReturnEndReason.NEW_BREAK)
            // A backlog below the enter threshold only greets the user, unless forceEnter is set;
            // the old record is saved only if it was closed just now.
            if (!forceEnter && backlog < enterThreshold(cap)) {
                return ReturnEvaluation(ReturnPhase.GREETING, ended ?: record, changed = ended != null)
            }
            // The new period uses today's backlog as its baseline.
            val fresh = ReturnRecord(startDay = today, startBacklog = backlog)
            return ReturnEvaluation(ReturnPhase.WARM_UP, fresh, changed = true)
        }

        if (record != null && record.isRunning) {
            return evaluateRunning(record, lastActiveDay, today, backlog, cap)
        }
        return ReturnEvaluation(ReturnPhase.NONE, record, changed = false)
    }

    private fun evaluateRunning(
        record: ReturnRecord,
        lastActiveDay: Long?,
        today: Long,
        backlog: Int,
        cap: Int,
    ): ReturnEvaluation {
        // Example: a period started on day 100 ends on day 114 at the latest.
        if (today - record.startDay >= MAX_DAYS) {
            return ReturnEvaluation(
                ReturnPhase.NONE,
                record.copy(endDay = today, endReason = ReturnEndReason.TIME_LIMIT),
                changed = true,
            )
        }
        val engaged = lastActiveDay != null && lastActiveDay >= record.startDay
        // Until the user is active on or after the start day, the period stays in warm-up.
        if (!engaged) return ReturnEvaluation(ReturnPhase.WARM_UP, record, changed = false)
        // Example: with cap 100, a backlog of 25 or less ends the period as CAUGHT_UP.
        if (backlog <= exitThreshold(cap)) {
            return ReturnEvaluation(
                ReturnPhase.CAUGHT_UP,
                record.copy(endDay = today, endReason = ReturnEndReason.CAUGHT_UP),
                changed = true,
            )
        }
        return ReturnEvaluation(ReturnPhase.CATCHING_UP, record, changed = false)
    }

// Start of the first day on which the absence counts as a break
fun breakFromMillis(lastActiveMillis: Long?): Long? =
    lastActiveMillis?.let { (epochDay(it) + MISSED_DAYS + 1L) * DAY_MILLIS }

/**
 * A DISMISSED record started after the break counts as handled in evaluate, so the same break does
 * not reopen the period.
 */
fun dismiss(record: ReturnRecord, today: Long): ReturnRecord =
    record.copy(endDay = today, endReason = ReturnEndReason.DISMISSED)

/**
 * True for up to NOTICE_DAYS days after a CAUGHT_UP end, unless the notice for this period's start
 * day was already seen.
 */
fun showsCaughtUpNotice(record: ReturnRecord?, today: Long, seenStartDay: Long?): Boolean =
    record != null &&
        record.endReason == ReturnEndReason.CAUGHT_UP &&
        record.endDay?.let { today - it <= NOTICE_DAYS } == true &&
        seenStartDay != record.startDay
}
