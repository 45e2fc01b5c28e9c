/*
 * Defines fixed corner shapes for cards and method badges, apart from the five Material size slots
 * set in MemoShapes.
 */
package xyz.velmelix.memo.core.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object MemoShapeTokens {
    val largeIncreased = RoundedCornerShape(20.dp)
    val card = RoundedCornerShape(24.dp)
    val methodSquircle = RoundedCornerShape(16.dp)
    /**
     * This is the percent overload: 50 percent of the shorter side gives a pill, or a full circle
     * on a square, at any size.
     */
    val methodCircle = RoundedCornerShape(50)
    /**
     * Opposite corners match, with top-start and bottom-end at 12dp and the other pair at 24dp.
     */
    val methodLeaf = RoundedCornerShape(
        topStart = 12.dp,
        topEnd = 24.dp,
        bottomStart = 24.dp,
        bottomEnd = 12.dp,
    )
    /**
     * Three corners are 24dp and only bottom-start is 6dp, so one lower corner stays nearly sharp.
     */
    val methodBubble = RoundedCornerShape(
        topStart = 24.dp,
        topEnd = 24.dp,
        bottomStart = 6.dp,
        bottomEnd = 24.dp,
    )
    val methodSquare = RoundedCornerShape(8.dp)
}
