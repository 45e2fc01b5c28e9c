/*
 * Lays out the app's top-level screen from the shared AppState. Window width decides compact mode,
 * which is stored in the state and shows the bottom navigation bar and the import button. The
 * current screen sends content either to the training destination or to the main destinations. The
 * drop overlay and the update-stopped screen come after the Scaffold in the box, so they draw on
 * top of it.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import xyz.velmelix.memo.core.ui.SystemBackHandler
import xyz.velmelix.memo.feature.dashboard.ImportDropOverlay
import xyz.velmelix.memo.feature.update.domain.UpdateStatus
import xyz.velmelix.memo.feature.update.ui.UpdateStoppedScreen

/**
 * Writes each hover change straight into state.fileHovering, which shows or hides the drop overlay
 * further down.
 */
private fun onFileHovering(state: AppState): (Boolean) -> Unit =
    { hovering: Boolean -> state.fileHovering = hovering }

@Composable
private fun BoxWithConstraintsScope.AppScaffoldContent(state: AppState, inputs: AppScreenInputs) {
    val compact = maxWidth < CompactWidthBreakpoint
    // SideEffect runs after a successful composition, so the compact flag reaches the state only
    // once the frame commits.
    SideEffect { state.compactWindow = compact }
    val screen = state.screen
    // True only when all four conditions hold, and it tells state.back whether item details are
    // showing.
    val itemDetailsOpen =
        compact && screen == AppScreen.SETS && state.setDetailOpen && inputs.itemDetails != null
    // System Back steps back through the app; it is disabled on the Dashboard.
    SystemBackHandler(enabled = screen != AppScreen.DASHBOARD) {
        state.back(itemDetailsOpen)
    }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.surface,
        snackbarHost = { SnackbarHost(state.snackbarHostState) },
        bottomBar = {
            if (compact && screen.inNavigation) {
                // Keyed on state, this keeps one bound reference across recompositions instead of
                // passing a new lambda to the bar each time.
                val onNavigate = remember(state) { state::navigate }
                MemoNavigationBar(screen, onNavigate)
            }
        },
        floatingActionButton = {
            if (compact && screen == AppScreen.DASHBOARD) {
                FloatingActionButton(
                    onClick = { openImport(state) },
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    content = { fabContent() },
                )
            }
        },
    ) { innerPadding ->
        // Pad by the scaffold's insets and consume them so the destination doesn't apply them again.
        val contentModifier = Modifier.padding(innerPadding).consumeWindowInsets(innerPadding)
        // Training screens get the padded modifier, while the main destinations receive the raw
        // innerPadding.
        if (screen.isTraining) {
            TrainingDestination(state, inputs, compact, contentModifier)
        } else {
            MainDestinations(state, inputs, compact, innerPadding)
        }
    }

    if (state.fileHovering) {
        ImportDropOverlay()
    }

    // The safe cast gives null for every other status, so the blocking screen appears only while
    // updates are Stopped.
    val stopped = state.updates.status as? UpdateStatus.Stopped
    if (stopped != null) {
        // Composition locals can't be read inside onClick, so the handler is captured here.
        val uriHandler = LocalUriHandler.current
        UpdateStoppedScreen(
            message = stopped.message,
            onUpdateClick = { openUpdate(state, uriHandler) },
        )
    }
}
