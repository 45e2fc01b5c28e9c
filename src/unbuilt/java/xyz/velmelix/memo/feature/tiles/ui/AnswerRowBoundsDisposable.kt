/*
 * Drops a tile's bounds entry when its effect is disposed, so gestures no longer hit-test a tile
 * that has left the row.
 */
package xyz.velmelix.memo.feature.tiles.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

internal class AnswerRowBoundsDisposable(
    private val bounds: SnapshotStateMap<Int, Rect>,
    private val id: Int,
) : DisposableEffectResult {
    override fun dispose() {
        bounds.remove(id)
    }
}
