/*
 * Holds five fixed composable lambdas. Each one renders TrainingPreviewContent with a preset state
 * and a canFlip flag, so the previews cover different state and flag combinations. Every lambda is
 * created once as a property of the object and reused on each call.
 */
package xyz.velmelix.memo.feature.tiles.ui

import androidx.compose.runtime.Composable
import xyz.velmelix.memo.feature.training.TrainingPreviewContent

internal object `ComposableSingletons$TilesPreviewsKt` {
    internal val `lambda$-610344814`: @Composable (() -> Unit) = {
        TrainingPreviewContent(
            state = buildState,
            canFlip = true
        )
    }

    internal val `lambda$-2133627787`: @Composable (() -> Unit) = {
        TrainingPreviewContent(
            state = dictationState,
            canFlip = false
        )
    }

    /**
     * Copies dictationState with showTranslation set to true and leaves the shared dictationState
     * unchanged.
     */
    internal val `lambda$-1148959987`: @Composable (() -> Unit) = {
        TrainingPreviewContent(
            state = dictationState.copy(showTranslation = true),
            canFlip = true
        )
    }

    internal val `lambda$2010885735`: @Composable (() -> Unit) = {
        TrainingPreviewContent(
            state = buildHardState,
            canFlip = true
        )
    }

    /**
     * Uses the same state as the first lambda with canFlip false, so buildState is shown with both
     * flag values.
     */
    internal val `lambda$1211379044`: @Composable (() -> Unit) = {
        TrainingPreviewContent(
            state = buildState,
            canFlip = false
        )
    }
}
