/*
 * Records one return period: the day and backlog it started with, and its end day and reason once
 * closed.
 */
package xyz.velmelix.memo.training.learning.returning

data class ReturnRecord(
    val startDay: Long,
    val startBacklog: Int,
    val endDay: Long? = null,
    val endReason: ReturnEndReason? = null,
) {
    val isRunning: Boolean get() = endDay == null
}
