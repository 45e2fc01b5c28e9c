/*
 * Small parts shared by the practice screens: a key cap for keyboard hints, a chip with the points
 * of a session, and the shape of the bottom bars that hold the key hints.
 */
package xyz.velmelix.memo.feature.training

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import xyz.velmelix.memo.core.text.formatPoints
import xyz.velmelix.memo.core.ui.theme.MemoTheme

/** Top-rounded shape of the bottom bars with the key hints. */
val bottomShape: Shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)

/** A keyboard key drawn as a small outlined cap, e.g. "Enter". */
@Composable
fun KeyCap(label: String) {
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The points earned in a session, with a star. */
@Composable
fun PointsChip(points: Double) {
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Star, null, Modifier.size(16.dp), tint = MemoTheme.extendedColors.star)
            Text(formatPoints(points), style = MaterialTheme.typography.labelLarge)
        }
    }
}
