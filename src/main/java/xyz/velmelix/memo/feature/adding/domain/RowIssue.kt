package xyz.velmelix.memo.feature.adding.domain

/** A problem found in an input row. */
enum class RowIssue { CONTAINS_PIPE, TOO_LONG, EMPTY_FRONT }
