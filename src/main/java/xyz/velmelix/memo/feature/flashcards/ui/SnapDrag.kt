/*
 * Shifts a drag Animatable by delta at once, with no animation, adding to its current value.
 */
package xyz.velmelix.memo.feature.flashcards.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapDrag(drag: Animatable<Float, AnimationVector1D>, delta: Float) {
    drag.snapTo(drag.value + delta)
}
