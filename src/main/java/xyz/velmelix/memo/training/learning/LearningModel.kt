package xyz.velmelix.memo.training.learning

/** Milliseconds per day */
const val DAY_MILLIS = 86_400_000L

/** The UTC day a timestamp falls on, as days since the epoch */
fun epochDay(millis: Long): Long = millis.floorDiv(DAY_MILLIS)
