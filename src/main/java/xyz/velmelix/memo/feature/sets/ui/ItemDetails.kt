/*
 * Renders one item's details screen from a single ItemDetailsUi. ItemDetailsContent lays out the
 * sections top to bottom: header, status and origin, points, memory grid, answers and history. The
 * private helpers MemoryGrid, MemoryCell and HistoryRow each draw one part of that. Data only
 * flows down from `details`. User actions leave only through the onToggleSuspend and onDelete
 * callbacks, so state changes happen in the caller and come back as a new `details`. Formatting is
 * left to shared helpers such as shortDate, signedPoints, formatPoints and nextTrainingText.
 */
package xyz.velmelix.memo.feature.sets.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.speech.LocalSpeechRate
import xyz.velmelix.memo.core.speech.ui.SpeakButton
import xyz.velmelix.memo.core.text.formatOneDecimal
import xyz.velmelix.memo.core.text.formatPoints
import xyz.velmelix.memo.feature.sets.presentation.HistoryEntryUi
import xyz.velmelix.memo.feature.sets.presentation.ItemDetailsUi
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.action_delete
import xyz.velmelix.memo.resources.action_learn_again
import xyz.velmelix.memo.resources.days_count
import xyz.velmelix.memo.resources.details_answers
import xyz.velmelix.memo.resources.details_answers_summary
import xyz.velmelix.memo.resources.details_difficulty
import xyz.velmelix.memo.resources.details_difficulty_note
import xyz.velmelix.memo.resources.details_history
import xyz.velmelix.memo.resources.details_last_answer
import xyz.velmelix.memo.resources.details_next_review
import xyz.velmelix.memo.resources.details_no_answers
import xyz.velmelix.memo.resources.details_no_memory
import xyz.velmelix.memo.resources.details_points
import xyz.velmelix.memo.resources.details_recall_note
import xyz.velmelix.memo.resources.details_recall_now
import xyz.velmelix.memo.resources.details_stability
import xyz.velmelix.memo.resources.details_started
import xyz.velmelix.memo.resources.details_value_days
import xyz.velmelix.memo.resources.item_type_phrase
import xyz.velmelix.memo.resources.item_type_word
import xyz.velmelix.memo.resources.training_dont_learn
import xyz.velmelix.memo.training.learning.LearningState

/**
 * Details of a single item: the header, status and origin, points, memory parameters, answer stats and
 * review history, with the suspend/resume and delete actions below.
 */
@Composable
fun ItemDetailsContent(
    details: ItemDetailsUi,
    onToggleSuspend: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    /** Speech language for the play button; may be null. */
    speechLanguage: String? = null,
) {
    // The color scheme is read once here and reused by every section below, so all sections draw
    // from the same theme colors.
    val cs = MaterialTheme.colorScheme

    // The outer column splits the screen into a scrolling area and a fixed action row. Given a
    // bounded height, the inner column's weight(1f) gives it whatever height is left after the
    // action row is measured. That keeps the buttons pinned at the bottom while only the sections
    // scroll.
    Column(modifier = modifier) {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Header: word, translation, example. The play button right next to the word.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The word has weight(1f), so a long word wraps inside the remaining width instead
                // of pushing the speak button off the row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        details.front,
                        style = MaterialTheme.typography.headlineMedium,
                        color = cs.onSurface,
                        modifier = Modifier.weight(1f),
                    )
                    // The speech rate comes from the LocalSpeechRate composition local and is
                    // converted to Double for SpeakButton, so it must be provided somewhere above
                    // this composable. The language may be null.
                    SpeakButton(
                        details.speech,
                        speechLanguage,
                        LocalSpeechRate.current.toDouble(),
                    )
                }
                // The translation sits directly under the word with the 6.dp spacing of the header
                // column.
                Text(
                    details.back,
                    style = MaterialTheme.typography.bodyLarge,
                    color = cs.onSurface,
                )
                // Without an example, no Text is emitted, so no empty slot or spacing is left
                // behind.
                details.example?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = cs.onSurfaceVariant)
                }
            }

            // Status and origin, wrapping on narrow screens (status first).
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge is the first child of the FlowRow, so on narrow widths the origin text
                // wraps to the next line while the badge stays first.
                StateBadge(details.state)
                // Only isPhrase picks the type label; every other item counts as a word.
                val typeLabelRes = if (details.isPhrase) Res.string.item_type_phrase else Res.string.item_type_word
                // The origin line always starts with the type label, then adds each date that is
                // non-null, joined with " · ". For example, an item with a start date but no
                // answers yet gets two parts: type and started date.
                val origin = buildList {
                    add(stringResource(typeLabelRes))
                    details.startedAtMillis?.let { add(stringResource(Res.string.details_started, shortDate(it))) }
                    details.lastAnswerAtMillis?.let { add(stringResource(Res.string.details_last_answer, shortDate(it))) }
                }.joinToString(" · ")
                Text(origin, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
            }

            // Points: the signed score (red when negative), the mastery threshold and the scale.
            Surface(
                shape = MaterialTheme.shapes.large,
                color = cs.surfaceContainerLowest,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Only a strictly negative score turns red; a score of zero uses the
                        // normal color.
                        Text(
                            signedPoints(details.score),
                            style = MaterialTheme.typography.displaySmall,
                            color = if (details.score < 0) cs.error else cs.onSurface,
                        )
                        // The Row aligns children to the bottom, and this 6.dp bottom padding
                        // lifts the small threshold text so it sits nearer the large number's text
                        // line.
                        Text(
                            stringResource(Res.string.details_points, formatPoints(details.masteryThreshold)),
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.onSurfaceVariant,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }
                    // ScoreScale receives the score, the mastery threshold and the score range
                    // together, so all three must describe the same scale.
                    ScoreScale(details.score, details.masteryThreshold, details.scoreRange)
                }
            }

            // Memory parameters: a 2×2 grid by pairs — [recall | stability], [difficulty | next repetition].
            MemoryGrid(details)

            // Answers: header (Answers · count · % correct · days) — the last answer grades under it.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The header row always shows the "Answers" title; the summary next to it appears
                // only when answers exist.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(Res.string.details_answers),
                        style = MaterialTheme.typography.titleSmall,
                        color = cs.onSurface,
                    )
                    // The days plural receives answerDays twice: once as the quantity that selects
                    // the plural form, and once as the number shown in the text.
                    if (details.answers > 0) {
                        Text(
                            stringResource(
                                Res.string.details_answers_summary,
                                details.answers,
                                details.correctPercent,
                                pluralStringResource(
                                    Res.plurals.days_count,
                                    details.answerDays,
                                    details.answerDays,
                                ),
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.onSurfaceVariant,
                        )
                    }
                }
                // Zero answers shows a placeholder line; any other count shows one GradeDot per
                // entry of lastGrades, in list order.
                if (details.answers == 0) {
                    Text(
                        stringResource(Res.string.details_no_answers),
                        style = MaterialTheme.typography.bodyMedium,
                        color = cs.onSurfaceVariant,
                    )
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        details.lastGrades.forEach { GradeDot(it) }
                    }
                }
            }

            // Review history, shown only when there are entries.
            if (details.history.isNotEmpty()) {
                // The history section is skipped entirely when the list is empty, so no orphan
                // title appears.
                Column {
                    Text(
                        stringResource(Res.string.details_history),
                        style = MaterialTheme.typography.titleSmall,
                        color = cs.onSurface,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                    // Rows are drawn in the order of the history list; this code does no sorting.
                    details.history.forEach { HistoryRow(it) }
                }
            }
        }

        // Actions: "Don't learn"/"Learn again" on the left, "Delete" on the right, 16.dp below the scrolling content.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same callback serves both directions: the label and icon follow the current
            // state, and the caller decides what toggling means. A suspended item shows Replay
            // with "learn again"; any other state shows Block with "don't learn".
            val suspended = details.state == LearningState.SUSPENDED
            OutlinedButton(onClick = onToggleSuspend) {
                // The icon has a null content description because the button text already carries
                // the meaning.
                Icon(
                    if (suspended) Icons.Rounded.Replay else Icons.Rounded.Block,
                    null,
                    Modifier.size(ButtonDefaults.IconSize),
                )
                Spacer(Modifier.width(ButtonDefaults.IconSpacing))
                Text(
                    stringResource(
                        if (suspended) Res.string.action_learn_again else Res.string.training_dont_learn,
                    ),
                )
            }
            // This weighted spacer takes all free width, pushing the delete button to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // Delete uses the error color as its content color, and onDelete is invoked directly
            // on click.
            TextButton(
                onClick = onDelete,
                colors = ButtonDefaults.textButtonColors(contentColor = cs.error),
            ) {
                Text(stringResource(Res.string.action_delete))
            }
        }
    }
}

/** Memory parameters as a 2×2 grid by pairs: [recall | stability], [difficulty | next repetition]. A cell's note — in the same line as the value. */
@Composable
private fun MemoryGrid(details: ItemDetailsUi) {
    // Only recall, stability and difficulty depend on `memory`. The next-review cell reads other
    // fields of `details`, so it is filled even without memory.
    val memory = details.memory
    // Without memory the memory cells show "—" and a note line follows the grid.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The percentage is truncated by toInt, not rounded: a recallNow of 0.876 gives 87.6,
            // which shows as "87%".
            MemoryCell(
                label = stringResource(Res.string.details_recall_now),
                value = memory?.let { "${(it.recallNow * 100).toInt()}%" } ?: "—",
                note = memory?.let { stringResource(Res.string.details_recall_note) },
                modifier = Modifier.weight(1f),
            )
            MemoryCell(
                label = stringResource(Res.string.details_stability),
                // Stability in days, without a trailing ".0".
                value = memory?.let {
                    // removeSuffix strips only a literal ".0": "12.0" becomes "12", while "3.5"
                    // stays as it is.
                    stringResource(Res.string.details_value_days, formatOneDecimal(it.stabilityDays).removeSuffix(".0"))
                } ?: "—",
                note = null,
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Difficulty keeps its one decimal even when it is a whole number, unlike stability.
            MemoryCell(
                label = stringResource(Res.string.details_difficulty),
                value = memory?.let { formatOneDecimal(it.difficulty) } ?: "—",
                note = memory?.let { stringResource(Res.string.details_difficulty_note) },
                modifier = Modifier.weight(1f),
            )
            // Without a date, the relative text itself becomes the value and the note is null, so
            // the cell never shows the same text twice.
            MemoryCell(
                label = stringResource(Res.string.details_next_review),
                // With a date, the relative next-training text becomes the note.
                value = details.nextReviewAtMillis?.let { shortDate(it) } ?: nextTrainingText(details.nextInDays),
                note = details.nextReviewAtMillis?.let { nextTrainingText(details.nextInDays) },
                modifier = Modifier.weight(1f),
            )
        }
        // This note line depends only on `memory` being null, not on the next-review fields.
        if (memory == null) {
            Text(
                stringResource(Res.string.details_no_memory),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A single memory-parameter cell: a label, a value with a note in the same line (`null` note — value only). */
@Composable
private fun MemoryCell(label: String, value: String, note: String?, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    // Each cell is its own Surface; the caller's modifier, here weight(1f), makes the two cells of
    // a row share the width equally.
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = cs.surfaceContainerLowest,
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The label is limited to one line with an ellipsis, so cells in the same row keep
            // equal label heights.
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = cs.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Bottom alignment places the smaller note on the same bottom line as the larger
            // value.
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The value is measured first and is not ellipsized, so the note gets only the
                // width left over and is the part that gets trimmed.
                Text(value, style = MaterialTheme.typography.titleMedium, color = cs.onSurface, maxLines = 1)
                // The note is one line: if it doesn't fit, the ending is trimmed.
                note?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = cs.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** A review-history row: date | mode | grade | score change, in one line. */
@Composable
private fun HistoryRow(entry: HistoryEntryUi) {
    val cs = MaterialTheme.colorScheme
    // The fixed widths for the date (56.dp) and the score change (40.dp) keep the columns lined up
    // from row to row. The mode's weight(1f) absorbs the remaining width.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The date uses the same shortDate helper as the origin line and the next-review cell.
        Text(shortDate(entry.timestampMillis), style = MaterialTheme.typography.bodySmall,
            color = cs.onSurfaceVariant, modifier = Modifier.width(56.dp))
        // The exercise mode takes the remaining width, on one line.
        Text(
            stringResource(entry.mode.labelRes),
            style = MaterialTheme.typography.bodyMedium,
            color = cs.onSurface,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The grade chip sits between the flexible mode text and the fixed-width score column, so
        // its position depends only on its own width.
        GradeChip(entry.grade)
        // The delta is end-aligned inside its fixed width, so signed values of different lengths
        // line up on the right. It follows the same rule as the main score: red only when below
        // zero.
        Text(
            signedPoints(entry.scoreDelta),
            style = MaterialTheme.typography.titleSmall,
            color = if (entry.scoreDelta < 0) cs.error else cs.onSurface,
            modifier = Modifier.width(40.dp),
            textAlign = TextAlign.End,
        )
    }
}
