/*
 * Pairs a parsed row with its planned status and an included flag as one immutable preview entry.
 */
package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.Immutable
import xyz.velmelix.memo.feature.adding.domain.ParsedRow
import xyz.velmelix.memo.feature.adding.domain.RowStatus

@Immutable
data class PreviewRow(
    val row: ParsedRow,
    val status: RowStatus,
    val included: Boolean,
)
