/*
 * Animates a drag Animatable back to zero using the default animation spec.
 */
package xyz.velmelix.memo.feature.flashcards.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetDrag(drag: Animatable<Float, AnimationVector1D>) {
    drag.animateTo(0f)
}
