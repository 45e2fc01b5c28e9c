/*
 * Bundles six extra color roles that screens read through MemoTheme.extendedColors instead of the
 * Material color scheme.
 */
package xyz.velmelix.memo.core.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class MemoExtendedColors(
    val sunContainer: Color,
    val onSunContainer: Color,
    val roseContainer: Color,
    val onRoseContainer: Color,
    val star: Color,
    val dot: Color,
)
