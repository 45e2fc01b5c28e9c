/*
 * Sets the Material 3 shape scale, with corner radii rising from 4dp to 28dp across the five size
 * slots.
 */
package xyz.velmelix.memo.core.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Material components use these only where this value is passed to MaterialTheme.
 */
val MemoShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(28.dp),
)
