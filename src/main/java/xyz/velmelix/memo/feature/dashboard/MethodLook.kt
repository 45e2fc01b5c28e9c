/*
 * Holds an icon, a shape and container and content colours as one value, private to this file.
 */
package xyz.velmelix.memo.feature.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector

internal data class MethodLook(
    val icon: ImageVector,
    val shape: Shape,
    val container: Color,
    val content: Color,
)
