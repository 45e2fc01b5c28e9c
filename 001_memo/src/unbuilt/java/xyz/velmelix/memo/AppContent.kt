/*
 * Wraps AppScreen in a full-size drop target and chooses a compact layout from the measured width.
 * Callbacks are remembered, passed to importFileDropTarget, and BoxWithConstraints then supplies
 * maxWidth for the breakpoint test.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.velmelix.memo.core.ui.files.importFileDropTarget
import xyz.velmelix.memo.feature.adding.IncomingText

@Composable
fun AppScaffold(state: AppState, inputs: AppScreenInputs) {
    // Files dropped onto the window are either opened as an import file
    // or offered to IncomingText as plain text.
    val modifier = Modifier.fillMaxSize()
    // Keyed on state so the callback is rebuilt only when a different AppState arrives.
    val onDragSupportChanged = remember(state) { { enabled: Boolean -> state.setWindowDragSupported(enabled) } }
    val onOpenImportFile = remember(state) { state::openImportFile }
    val onIncomingText = remember { IncomingText::offer }
    val dropModifier = modifier.importFileDropTarget(
        onDragSupportChanged,
        onOpenImportFile,
        onIncomingText,
    )
    BoxWithConstraints(modifier = dropModifier) {
        // A 480 dp window gives compact true, and exactly 600 dp gives false.
        AppScreen(state, inputs, compact = maxWidth < CompactWidthBreakpoint)
    }
}

// Width below which the layout is treated as compact.
private val CompactWidthBreakpoint = 600.dp
