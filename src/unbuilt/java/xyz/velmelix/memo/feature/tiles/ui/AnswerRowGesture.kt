/*
 * Handles one press on the row of chosen tiles: a tap removes the touched tile, while a long press
 * drags it. During a drag it publishes the grab offset, pointer position, dragged id and a
 * provisional order through the shared states, and calls move once, on release.
 */
package xyz.velmelix.memo.feature.tiles.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp

internal suspend fun AwaitPointerEventScope.answerRowGesture(
    bounds: SnapshotStateMap<Int, Rect>,
    haptics: HapticFeedback,
    chosen: State<List<Int>>,
    remove: State<(Int) -> Unit>,
    grab: MutableState<Offset>,
    pointer: MutableState<Offset>,
    dragOrder: MutableState<List<Int>?>,
    dragId: MutableState<Int?>,
    move: State<(Int, Int) -> Unit>,
) {
    val down = awaitFirstDown()
    // A press counts only inside the bounds of a tile still in chosen.value, otherwise the gesture
    // ends.
    val id = bounds.entries.firstOrNull { it.key in chosen.value && down.position in it.value }?.key ?: return
    // A press still held after the long-press timeout (null) starts a drag of the tile.
    when (withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        awaitPressEnd(down, viewConfiguration.touchSlop)
    }) {
        Press.TAP -> {
            // Removal is by index in chosen, so a tile that has already left the list is ignored.
            chosen.value.indexOf(id).takeIf { it >= 0 }?.let { remove.value(it) }
            return
        }
        Press.CANCEL -> return
        null -> Unit
    }
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    // Down at (120, 40) on a tile whose top left is (100, 30) gives a grab of (20, 10).
    grab.value = down.position - (bounds[id]?.topLeft ?: down.position)
    pointer.value = down.position
    dragOrder.value = chosen.value
    dragId.value = id
    try {
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            change.consume()
            if (change.changedToUp() || change.pressed.not()) break
            pointer.value = change.position
            dragOrder.value = dragOrder.value?.let { reorderAt(it, id, pointer.value, bounds) }
        }
        val from = chosen.value.indexOf(id)
        val to = dragOrder.value?.indexOf(id) ?: -1
        if (from >= 0 && to >= 0 && from != to) move.value(from, to)
    } finally {
        dragId.value = null
        dragOrder.value = null
    }
}
