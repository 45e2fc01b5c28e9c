/*
 * Snapshot of one paste-list flow: the user's inputs (step, text, target, delimiter and swap
 * overrides, toggles) beside the results of parsing. counts, canAdd, languageToApply and
 * canChooseDelimiter are computed on every read rather than stored. Every change produces a new
 * copy, and @Immutable lets Compose treat equal instances as unchanged. languageToApply yields the
 * suggestion only when applying is ticked and no target language exists yet, so an existing
 * language is never replaced.
 */
package xyz.velmelix.memo.feature.adding.presentation

import androidx.compose.runtime.Immutable

import xyz.velmelix.memo.feature.adding.domain.Delimiter
import xyz.velmelix.memo.feature.adding.domain.ParseFormat
import xyz.velmelix.memo.feature.adding.domain.ParseIssue
import xyz.velmelix.memo.feature.adding.domain.RowStatus
import xyz.velmelix.memo.feature.adding.domain.canInclude

/** Immutable state of the paste-list flow. */
@Immutable
data class PasteListState(
    val step: PasteStep = PasteStep.TEXT,
    val text: String = "",
    val target: PasteTarget = PasteTarget.Existing(setId = ""),
    val delimiterChoice: Delimiter? = null,
    val swapChoice: Boolean? = null,
    // Derived when the text is parsed.
    val format: ParseFormat = ParseFormat.PLAIN,
    val delimiter: Delimiter? = null,
    val swapped: Boolean = false,
    val autoSwapped: Boolean = false,
    val issues: List<ParseIssue> = emptyList(),
    val rows: List<PreviewRow> = emptyList(),
    // "Also learn them soon" toggle.
    val learnSoon: Boolean = true,
    // The current target language (null = none yet) and a suggested one to optionally apply.
    val targetLanguage: String? = null,
    val suggestedLanguage: String? = null,
    val applyLanguage: Boolean = false,
) {
    /** Status counts; unticked or non-includable rows count as skipped. */
    val counts: PasteCounts
        get() =
            rows.fold(PasteCounts()) { acc, (_, status, included) ->
                if (!included || !status.canInclude) {
                    // The include check runs first, so a ticked row whose status fails canInclude
                    // still counts as skipped. For example, rows New (ticked), New (unticked) and
                    // ToInbox (ticked) give new 1, inbox 1, skipped 1.
                    acc.copy(skipped = acc.skipped + 1)
                } else {
                    // Only ticked, includable rows reach here, and a status not listed below also
                    // counts as skipped, so each row adds one to exactly one bucket.
                    when (status) {
                        // New and ToInbox are matched as single values, while MergeTranslations
                        // and MoveFromSet are matched by type because they are classes.
                        RowStatus.New -> acc.copy(new = acc.new + 1)
                        is RowStatus.MergeTranslations -> acc.copy(merged = acc.merged + 1)
                        is RowStatus.MoveFromSet -> acc.copy(moved = acc.moved + 1)
                        // Inbox rows get their own bucket, kept apart from new.
                        RowStatus.ToInbox -> acc.copy(inbox = acc.inbox + 1)
                        else -> acc.copy(skipped = acc.skipped + 1)
                    }
                }
            }

    /** Whether the Add-to-set button is enabled: at least one word, and a named set if new. */
    val canAdd: Boolean get() = counts.toAdd > 0 && (target !is PasteTarget.NewSet || target.name.isNotBlank())

    /** The language to persist when applying, or null if nothing should change. */
    val languageToApply: String? get() =
        if (suggestedLanguage != null && applyLanguage && targetLanguage == null) suggestedLanguage else null

    /** Whether the delimiter choices apply (only a plain paste has a delimiter choice). */
    val canChooseDelimiter: Boolean get() = format == ParseFormat.PLAIN
}
