package xyz.velmelix.memo.feature.adding.domain

/** One input row paired with its planned status. */
data class PlannedRow(
    val row: ParsedRow,
    val status: RowStatus,
)
