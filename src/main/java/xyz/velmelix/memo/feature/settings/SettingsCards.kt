/*
 * Renders a collapsible settings card whose open state belongs to the caller: the card only reads
 * expanded and reports header taps through onToggle, so nothing changes until the parent flips
 * that flag. The background color, chevron angle and body visibility are all driven by the single
 * derived isExpanded value and share the EXPAND_MILLIS timing, which keeps them in step. The
 * header row is always shown, while the body stays in composition only while visible or animating
 * out.
 */
package xyz.velmelix.memo.feature.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Duration of the expandable cards' expand/collapse animations (ms). */
internal const val EXPAND_MILLIS = 250

/**
 * A "grouped rows" settings card: collapsed it shows only the title row (a header tap calls
 * [onToggle]); expanded it reveals [content] below a hairline divider. Its width is capped at [maxWidth].
 *
 * [canExpand] gates the header tap and the expansion; without it the chevron is replaced by a
 * small fixed gap.
 *
 * [contentSpacing] is the gap between the expanded [content]'s children. The expand/collapse
 * animation runs at [EXPAND_MILLIS].
 */
@Composable
fun ExpandableSettingsCard(
    title: String,
    subtitle: String?,
    expanded: Boolean,
    onToggle: () -> Unit,
    maxWidth: Dp,
    modifier: Modifier = Modifier,
    canExpand: Boolean = true,
    contentSpacing: Dp = 12.dp,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A card that can't expand always stays collapsed.
    val isExpanded = expanded && canExpand
    // Read once so the animated targets, border, divider and subtitle colors all come from the
    // same scheme.
    val colorScheme = MaterialTheme.colorScheme
    // If isExpanded flips again mid-animation, the color heads to the new target from its current
    // value rather than jumping.
    val containerColor by animateColorAsState(
        targetValue = if (isExpanded) colorScheme.surfaceContainerLow else colorScheme.surface,
        animationSpec = tween(EXPAND_MILLIS),
        label = "cardBackground",
    )
    // At 0 degrees the ExpandMore icon points down and at 180 it points up; a quick re-toggle
    // reverses from the current angle.
    val chevronDegrees by animateFloatAsState(
        targetValue = if (isExpanded) 180f else 0f,
        animationSpec = tween(EXPAND_MILLIS),
        label = "cardChevron",
    )

    // The caller's modifier sits outermost, then widthIn caps the width before fillMaxWidth fills
    // what remains, so a 600dp maxWidth gives 600dp on a 900dp-wide parent and 360dp on a
    // 360dp-wide one.
    Surface(
        modifier = modifier.widthIn(max = maxWidth).fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = containerColor,
        border = BorderStroke(1.dp, colorScheme.outlineVariant),
    ) {
        Column {
            // Because clickable comes before padding and heightIn, the tap and ripple cover the
            // whole padded row of at least 56dp. When canExpand is false, the row shows no ripple
            // and onToggle never fires.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable(enabled = canExpand, onClick = onToggle)
                    .heightIn(min = 56.dp)
                    .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the title column take the leftover width, so the trailing slot
                // and chevron keep their natural size at the end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                    if (subtitle != null) {
                        Text(
                            subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The 12dp gap is added only when a trailing slot exists, so the title never
                // carries an unused gap.
                if (trailing != null) {
                    Spacer(Modifier.width(12.dp))
                    trailing()
                }
                if (canExpand) {
                    Icon(
                        Icons.Rounded.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.padding(start = 8.dp).rotate(chevronDegrees),
                    )
                } else {
                    // Keep a small end gap where the chevron would be.
                    Spacer(Modifier.width(8.dp))
                }
            }

            // The exit fade lasts half as long, 125ms against a 250ms shrink, so the content is
            // gone before the card finishes closing.
            AnimatedVisibility(
                visible = isExpanded,
                enter = expandVertically(animationSpec = tween(EXPAND_MILLIS)) + fadeIn(tween(EXPAND_MILLIS)),
                exit = shrinkVertically(animationSpec = tween(EXPAND_MILLIS)) + fadeOut(tween(EXPAND_MILLIS / 2)),
            ) {
                Column {
                    // The divider sits inside the animated block, so a collapsed card shows no
                    // line under its header.
                    HorizontalDivider(color = colorScheme.outlineVariant)
                    // spacedBy places contentSpacing only between children, so the first and last
                    // child touch just the 16dp padding.
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(contentSpacing),
                    ) { content() }
                }
            }
        }
    }
}
