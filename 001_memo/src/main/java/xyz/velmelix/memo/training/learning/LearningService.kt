/*
 * Holds shared window constants plus a due check in which a review card without a due date never
 * counts as due.
 */
package xyz.velmelix.memo.training.learning

private const val RECENT_LOG_DAYS = 30L
private const val RECENT_ANSWERS = 100

/** A review card whose due date has been reached. */
private fun ItemProgress.isDueReview(now: Long) =
  state == LearningState.REVIEW && (dueAtMillis ?: Long.MAX_VALUE) <= now
