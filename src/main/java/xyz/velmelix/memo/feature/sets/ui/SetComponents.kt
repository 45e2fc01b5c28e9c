/*
 * Compose building blocks for card-set screens: badges and chips for learning states and review
 * grades, a statistic tile, and two score displays. The private tone extensions map each enum
 * value to a container and content color pair. Every badge, chip and dot takes its colors from
 * them, so the palette stays consistent. Score text goes through signedPoints or formatPoints.
 * ScoreMeter and ScoreScale turn a score into a horizontal fill, and ScoreScale uses scorePosition
 * so its drawn marks and its text labels land on the same fractions of the width.
 */
package xyz.velmelix.memo.feature.sets.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.text.formatPoints
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.training.learning.Grade
import xyz.velmelix.memo.training.learning.LearningState

/**
 * Maps each learning state to container and content colors. The when has no else branch, so a new
 * LearningState value won't compile until it gets a tone here. SUSPENDED has a transparent
 * container, so without a border its badge would show only a dot and text.
 */
@Composable
private fun LearningState.tone(): Tone {
    val cs = MaterialTheme.colorScheme
    val ext = MemoTheme.extendedColors
    return when (this) {
        LearningState.NEW -> Tone(cs.surfaceContainerHighest, cs.onSurfaceVariant)
        LearningState.LEARNING -> Tone(cs.primaryContainer, cs.onPrimaryContainer)
        LearningState.RELEARNING -> Tone(ext.roseContainer, ext.onRoseContainer)
        LearningState.REVIEW -> Tone(cs.tertiaryContainer, cs.onTertiaryContainer)
        LearningState.SUSPENDED -> Tone(Color.Transparent, cs.onSurfaceVariant)
    }
}

/** Container/content colors for each rating. */
@Composable
private fun Grade.tone(): Tone {
    val cs = MaterialTheme.colorScheme
    val ext = MemoTheme.extendedColors
    // GOOD shares its colors with the REVIEW state, and EASY shares its colors with LEARNING.
    return when (this) {
        Grade.AGAIN -> Tone(cs.errorContainer, cs.onErrorContainer)
        Grade.HARD -> Tone(ext.sunContainer, ext.onSunContainer)
        Grade.GOOD -> Tone(cs.tertiaryContainer, cs.onTertiaryContainer)
        Grade.EASY -> Tone(cs.primaryContainer, cs.onPrimaryContainer)
    }
}

/**
 * Card/learning state rendered as a pill with an inline content-colored dot.
 * Suspended cards get an outline instead of a fill.
 */
@Composable
fun StateBadge(state: LearningState, modifier: Modifier = Modifier) {
    val tone = state.tone()
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = tone.container,
        contentColor = tone.content,
        border = if (state == LearningState.SUSPENDED) {
            // Only the suspended state gets an outline, which gives its transparent container a
            // visible edge.
            BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        } else {
            null
        },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The dot is filled with the content color, so it always matches the label text rather
            // than the container.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(tone.content),
            )
            Text(
                text = stringResource(state.labelRes),
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Review-grade chip: a small-shaped surface whose container is the grade's
 * tint and whose label uses the matching content color (see [Tone]), without
 * [StateBadge]'s leading dot.
 */
@Composable
fun GradeChip(grade: Grade, modifier: Modifier = Modifier) {
    val tone = grade.tone()
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = tone.container,
        contentColor = tone.content,
    ) {
        Text(
            text = stringResource(grade.labelRes),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Small circular swatch in the grade's container color. */
@Composable
fun GradeDot(grade: Grade) {
    // Uses the container tint rather than the content color, so the dot matches the background of
    // that grade's GradeChip.
    Box(
        modifier = Modifier
            .size(14.dp)
            .clip(CircleShape)
            .background(grade.tone().container),
    )
}

/**
 * Metric tile with an icon and label header, a large value and an optional note. The note row is
 * left out entirely when note is null. compact only shrinks the padding, from 20/16dp to 14/12dp.
 * The icon has no content description, so the label is what describes the tile to accessibility
 * services.
 */
@Composable
fun StatTile(
    icon: ImageVector,
    iconTint: Color,
    label: String,
    value: String,
    note: String?,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = if (compact) 14.dp else 20.dp,
                vertical = if (compact) 12.dp else 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = iconTint,
                    modifier = Modifier.size(18.dp),
                )
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            Text(
                text = value,
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            if (note != null) {
                Text(
                    text = note,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Signed card score, e.g. `+80` / `−25` / `0`. */
fun signedPoints(score: Double): String = when {
    // Both signed branches pass a non-negative magnitude to formatPoints and prepend their own
    // sign, and the negative one uses the Unicode minus sign. Zero, negative zero and NaN fail
    // both comparisons and print "0".
    score > 0 -> "+" + formatPoints(score)
    score < 0 -> "−" + formatPoints(-score)
    else -> "0"
}

/**
 * Compact score meter: a small track filled from the start by the score's
 * magnitude on a 100-point scale, in error color for a negative score and in
 * primary color otherwise.
 */
@Composable
fun ScoreMeter(score: Double, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    // The magnitude is divided by 100 and clamped. For example, −25 fills 0.25 of the 48dp track
    // (12dp) in error color, and 180 fills it completely.
    val fraction = (abs(score) / 100.0).coerceIn(0.0, 1.0).toFloat()
    Box(
        modifier = modifier
            .width(48.dp)
            .height(4.dp)
            .clip(CircleShape)
            .background(cs.surfaceContainerHighest),
    ) {
        // The fill is clipped on its own, so its trailing end is rounded as well.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(fraction)
                .clip(CircleShape)
                .background(if (score < 0) cs.error else cs.primary),
        )
    }
}

/**
 * Card score placed on [range]: a track from [range]`.start` to
 * `…endInclusive`, the zero-anchored fill, a "0" baseline tick and a tick at
 * [threshold], with value labels underneath.
 */
@Composable
fun ScoreScale(
    score: Double,
    threshold: Double,
    range: ClosedFloatingPointRange<Double>,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val min = range.start
    val max = range.endInclusive
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Track, fill and ticks share one 12dp-tall canvas. The 6dp lines run along its midline,
        // and the ticks span its full height.
        Canvas(modifier = Modifier.fillMaxWidth().height(12.dp)) {
            val y = size.height / 2
            val strokeWidth = 6.dp.toPx()
            // When zero lies outside range it is clamped to an edge, and the fill starts there.
            // With range −100..200, zero sits at a third of the width and a score of 80 at (80 +
            // 100) / 300 = 0.6.
            val zeroX = size.width * scorePosition(min, max, 0.0)
            val scoreX = size.width * scorePosition(min, max, score)
            drawLine(
                color = cs.surfaceContainerHighest,
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
            // Equal positions draw no fill at all. This happens for a zero score, or for a score
            // clamped to the same edge as zero.
            if (scoreX != zeroX) {
                drawLine(
                    color = if (score < 0) cs.error else cs.primary,
                    start = Offset(zeroX, y),
                    end = Offset(scoreX, y),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round,
                )
            }
            val tickWidth = 2.dp.toPx()
            // Subtracting half the tick width centers the 2dp tick on its position instead of
            // starting it there.
            drawRect(
                color = cs.onSurfaceVariant,
                topLeft = Offset(zeroX - tickWidth / 2, 0f),
                size = Size(tickWidth, size.height),
            )
            val thresholdX = size.width * scorePosition(min, max, threshold)
            drawRect(
                color = cs.tertiary,
                topLeft = Offset(thresholdX - tickWidth / 2, 0f),
                size = Size(tickWidth, size.height),
            )
        }
        // Inner labels are centered on their tick; the range ends sit flush with the row edges.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(16.dp)) {
            val labelWidth = 40.dp
            // The minimum goes through signedPoints so a negative start shows its minus sign,
            // while the threshold and maximum use formatPoints. The end labels sit flush with the
            // edges whatever fraction they get. Only the zero and threshold labels follow
            // scorePosition, which lines them up under their ticks.
            ScaleLabel(labelWidth, signedPoints(min), 0f, cs.onSurfaceVariant, TextAlign.Start)
            ScaleLabel(labelWidth, "0", scorePosition(min, max, 0.0), cs.onSurfaceVariant, TextAlign.Center)
            ScaleLabel(labelWidth, formatPoints(threshold), scorePosition(min, max, threshold), cs.tertiary, TextAlign.Center)
            ScaleLabel(labelWidth, formatPoints(max), 1f, cs.onSurfaceVariant, TextAlign.End)
        }
    }
}

/**
 * Places a fixed-width label in the row by horizontal offset. Start and End pin it to the left or
 * right edge. Any other alignment centers it on the fraction at of maxWidth: with a 300dp row, at
 * = 1/3 and a 40dp label, x = 100 − 20 = 80dp.
 */
@Composable
private fun BoxWithConstraintsScope.ScaleLabel(
    labelWidth: Dp,
    text: String,
    at: Float,
    color: Color,
    align: TextAlign,
) {
    val x = when (align) {
        TextAlign.Start -> 0.dp
        TextAlign.End -> maxWidth - labelWidth
        else -> maxWidth * at - labelWidth / 2
    }
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = color,
        textAlign = align,
        modifier = Modifier.width(labelWidth).offset(x = x, y = 0.dp),
    )
}

/**
 * Clamps value into min..max and returns its fraction of the span. For example, min −100, max 200
 * and value 350 clamp to 200 and give 1.0. coerceIn throws if min exceeds max, and the division by
 * max − min needs a range wider than a single point.
 */
private fun scorePosition(min: Double, max: Double, value: Double): Float =
    ((value.coerceIn(min, max) - min) / (max - min)).toFloat()
