/*
 * Renders the end-of-practice results screen from counts, elapsed time and missed words that the
 * caller has already computed, and calls back when the user chooses to repeat or to leave.
 * PracticeSummary builds a scrolling content column of heading, three stat tiles and missed-word
 * chips, then places SummaryActions below it outside the scroll. A single compact flag is passed
 * down to every helper and switches spacing, type sizes and the action layout together.
 * formatDuration turns the elapsed milliseconds into the text shown in the time tile.
 */
package xyz.velmelix.memo.feature.training

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Button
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.flashcards_back_to_set
import xyz.velmelix.memo.resources.flashcards_finished
import xyz.velmelix.memo.resources.match_missed
import xyz.velmelix.memo.resources.match_stat_first_try
import xyz.velmelix.memo.resources.match_stat_mistakes
import xyz.velmelix.memo.resources.match_stat_time

/**
 * Shared width cap for the content column and the non-compact action row, so both line up on wide
 * screens while each still fills narrower ones.
 */
private val SummaryMaxWidth = 760.dp

/**
 * Экран итогов тренажёра: надпись-eyebrow, заголовок, плитки «с первого раза / ошибки / время»
 * и раздел «пропущено». Сами счётчики считает и передаёт вызывающий. «Ещё раз» и «К подборке» —
 * внизу, акцентной и тихой кнопками.
 */
@Composable
fun PracticeSummary(
    eyebrow: String,
    note: String,
    points: Double,
    firstTry: Int,
    withMistake: Int,
    elapsedMillis: Long,
    missed: List<String>,
    againLabel: String,
    compact: Boolean,
    onAgain: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme

    // Only this column's weighted child scrolls, so SummaryActions, added last, keeps its place at
    // the bottom even when a long missed list overflows.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // weight(1f) gives this scrolling area whatever height is left after the action area is
        // measured; padding comes after verticalScroll, so it is applied inside the scrolled
        // content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A large top gap on wide layouts and a small one in compact mode, where vertical
            // space is tighter.
            Spacer(Modifier.height(if (compact) 8.dp else 96.dp))

            // widthIn caps the width first and fillMaxWidth then fills up to that cap; the
            // parent's CenterHorizontally alignment centres the capped block.
            Column(
                modifier = Modifier.widthIn(max = SummaryMaxWidth).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(if (compact) 20.dp else 24.dp),
            ) {
                Text(eyebrow, color = cs.primary, style = MaterialTheme.typography.labelLarge)

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        stringResource(Res.string.flashcards_finished),
                        style = if (compact) MaterialTheme.typography.headlineMedium
                        else MaterialTheme.typography.headlineLarge,
                    )
                    Text(note, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                    // Очки показываются чипом только в компактной раскладке.
                    if (compact) {
                        PointsChip(points)
                    }
                }

                // Each tile gets weight(1f), so the three always split the row width equally,
                // whatever the length of their values.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SummaryTile(
                        Icons.Rounded.CheckCircle,
                        cs.tertiary,
                        stringResource(Res.string.match_stat_first_try),
                        firstTry.toString(),
                        compact,
                        Modifier.weight(1f),
                    )
                    SummaryTile(
                        Icons.Rounded.Cancel,
                        cs.error,
                        stringResource(Res.string.match_stat_mistakes),
                        withMistake.toString(),
                        compact,
                        Modifier.weight(1f),
                    )
                    // The time value comes from formatDuration, so 125400 ms is shown as 2:05.
                    SummaryTile(
                        Icons.Rounded.Timer,
                        cs.primary,
                        stringResource(Res.string.match_stat_time),
                        formatDuration(elapsedMillis),
                        compact,
                        Modifier.weight(1f),
                    )
                }

                // The whole missed section, heading included, is left out when nothing was missed;
                // the list size is passed as the format argument of the heading string.
                if (missed.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            stringResource(Res.string.match_missed, missed.size),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // One chip per list entry in list order, so a word that appears twice
                            // in missed gets two chips; FlowRow wraps the chips onto new lines.
                            missed.forEach { word ->
                                Surface(
                                    shape = MaterialTheme.shapes.small,
                                    color = cs.surfaceContainerLowest,
                                    border = BorderStroke(1.dp, cs.outlineVariant),
                                ) {
                                    Row(
                                        modifier = Modifier.padding(start = 8.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The icon has no content description; the word text next
                                        // to it carries the meaning.
                                        Icon(
                                            Icons.Rounded.Close,
                                            null,
                                            Modifier.size(18.dp),
                                            tint = cs.error,
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text(word, style = MaterialTheme.typography.labelLarge)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Called after the weighted scrolling column, so it is measured first and always stays
        // visible.
        SummaryActions(againLabel, compact, onAgain, onClose)
    }
}

/**
 * The caller's modifier goes onto the outer Surface, so the weight(1f) from the Row applies to the
 * whole tile; the label is limited to one line.
 */
@Composable
private fun SummaryTile(
    icon: ImageVector,
    tint: Color,
    label: String,
    value: String,
    compact: Boolean,
    modifier: Modifier,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = if (compact) 12.dp else 20.dp,
                vertical = if (compact) 12.dp else 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The tint is chosen by the caller per stat (tertiary, error, primary); the icon
            // itself has no content description.
            Icon(icon, null, Modifier.size(20.dp), tint = tint)
            Text(
                value,
                style = if (compact) MaterialTheme.typography.headlineSmall
                else MaterialTheme.typography.headlineMedium
            )
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** Компактный — кнопки столбиком; иначе — нижняя полоса с подсказкой горячих клавиш. */
@Composable
private fun SummaryActions(againLabel: String, compact: Boolean, onAgain: () -> Unit, onClose: () -> Unit) {
    // Кнопка «Ещё раз» — общая для обеих раскладок.
    val again: @Composable (Modifier) -> Unit = { m ->
        Button(
            onClick = onAgain,
            modifier = m.height(56.dp),
            contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
        ) {
            // Standard icon size and spacing, to match ButtonWithIconContentPadding set on the
            // button.
            Icon(Icons.Rounded.Shuffle, null, Modifier.size(ButtonDefaults.IconSize))
            Spacer(Modifier.width(ButtonDefaults.IconSpacing))
            Text(againLabel, style = MemoTheme.typeExtras.labelProminent)
        }
    }
    // Compact mode stacks full-width buttons; navigationBarsPadding keeps them clear of the system
    // navigation bar.
    if (compact) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The same again button is reused; here it receives fillMaxWidth so it spans the
            // column.
            again(Modifier.fillMaxWidth())
            TextButton(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(Res.string.flashcards_back_to_set))
            }
        }
    } else {
        // In the wide layout the bar's background spans the full width, while the Box centres an
        // inner row capped at SummaryMaxWidth so the row aligns with the content above.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = bottomShape,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier.widthIn(max = SummaryMaxWidth).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The Enter and Esc key caps with their labels only draw hints; this
                    // composable handles no key events itself. The weighted hint row takes the
                    // space the buttons leave, pushing them to the end; long labels are cut there,
                    // not on the buttons.
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        KeyCap("Enter")
                        Text(againLabel, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.width(8.dp))
                        KeyCap("Esc")
                        Text(stringResource(Res.string.flashcards_back_to_set), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    OutlinedButton(onClick = onClose, modifier = Modifier.height(56.dp)) {
                        Text(stringResource(Res.string.flashcards_back_to_set))
                    }
                    // It gets a plain Modifier here, so the button keeps its content width instead
                    // of stretching as in compact mode.
                    again(Modifier)
                }
            }
        }
    }
}

/** Миллисекунды в виде M:SS — для экрана итогов. */
fun formatDuration(millis: Long): String {
    // Whole seconds are truncated rather than rounded, so 59999 ms gives 0:59, and negative input
    // is clamped to 0:00.
    val total = (millis / 1000).coerceAtLeast(0L)
    val seconds = (total % 60).toString().padStart(2, '0')
    // Minutes are not wrapped into hours: 3600000 ms gives total 3600, which shows as 60:00.
    return "${total / 60}:$seconds"
}
