package xyz.velmelix.memo.core.text

import xyz.velmelix.memo.training.learning.epochDay

/** Whole UTC calendar days from [from] to [to], negative when [to] is earlier. */
fun daysBetween(from: Long, to: Long): Long = epochDay(to) - epochDay(from)
