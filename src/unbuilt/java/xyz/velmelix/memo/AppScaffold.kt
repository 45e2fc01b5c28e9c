/*
 * Lays out the app's main window. A scaffold shows error messages as snackbars and measures the
 * width to choose a compact layout. Below a strip of app notices it shows one of four
 * destinations, picked by the state's current screen. Screen state and callbacks come from
 * AppState, while inputs supply notices, dashboard data and action handlers. Preview fixtures
 * build an AppState for each screen and each CardError and render them at three widths.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.velmelix.memo.feature.account.ui.AccountSection
import xyz.velmelix.memo.feature.adding.ui.QuickAddField
import xyz.velmelix.memo.feature.notices.presentation.AppNotice
import xyz.velmelix.memo.feature.update.domain.UpdateStatus
import xyz.velmelix.memo.feature.update.ui.updateStatusText

@Composable
fun AppScaffold(state: AppState, inputs: AppScreenInputs) {
    // remember keeps the same host across recompositions, so a snackbar already showing is not
    // lost when the state changes.
    val snackbarHostState = remember { SnackbarHostState() }
    state.errorMessage?.let { errorMessage ->
        LaunchedEffect(errorMessage) {
            snackbarHostState.showSnackbar(errorMessage)
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        // Narrow windows use the compact layout
        BoxWithConstraints {
            // maxWidth is the width the scaffold content is allowed, for example 420dp gives
            // compact = true and 1180dp gives compact = false.
            MainDestinations(
                state = state,
                inputs = inputs,
                compact = maxWidth < 600.dp,
                innerPadding = padding,
            )
        }
    }
}

@Composable
private fun MainDestinations(
    state: AppState,
    inputs: AppScreenInputs,
    compact: Boolean,
    innerPadding: PaddingValues,
) {
    val uriHandler = LocalUriHandler.current
    // Applying the scaffold's inner padding keeps the notices and destinations clear of the
    // scaffold's slots.
    Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        // The notice dispatch (openNotice, dismissNotice) moved into the shell, AppContent.kt.
        AppNoticeSection(
            notices = inputs.notices,
            onAction = { notice -> openNotice(state, uriHandler, notice) },
            onDismiss = { notice -> dismissNotice(state, notice) },
        )

        // Only Training gets weight(1f), so it fills the height left under the notices. The other
        // destinations are ColumnScope extensions placed straight into this Column. Settings gets
        // 16dp of side padding when compact and 32dp otherwise.
        when (state.screen) {
            Screen.Training -> TrainingDestination(state, inputs, compact, modifier = Modifier.weight(1f))
            Screen.Dashboard -> DashboardDestination(state, compact)
            Screen.Sets -> SetsDestination(state, inputs, compact)
            Screen.Settings -> SettingsDestination(state, inputs, compact, if (compact) 16.dp else 32.dp)
        }
    }
}

/**
 * One fixture for each Screen entry, named by its hyphenated name. The lambda builds a fresh
 * AppState on every call, so fixtures share no state.
 */
private val surfaceExhibits: List<Exhibit> =
    Screen.entries.map { screen ->
        statefulExhibit(screen.name.hyphenated()) { -> AppState(screen = screen) to BlockExhibitScope(screen) }
    }
/**
 * One fixture for each CardError, named with a "return-" prefix. Each copies the caughtUp() card
 * errors with only the error replaced.
 */
private val trainingOutcomeExhibits =
    CardError.entries.map { error ->
        statefulExhibit("return-${error.name.hyphenated()}") { -> AppState(cardErrors = caughtUp().copy(
        error = error,
    )) to BlockExhibitScope(error) }
    }

@Composable
private fun TrainingDestination(
    state: AppState,
    inputs: AppScreenInputs,
    compact: Boolean,
    modifier: Modifier,
) {
    // The error text sits above the list and stays fixed while the list scrolls.
    Column(modifier = modifier.fillMaxSize()) {
        AppErrorMessage(state.errorMessage)
        // weight(1f) gives the list the height left after the error message. state.dashboardState
        // serves as the list state, so the scroll position lives in AppState. Wide padding is 32dp
        // on the sides and top but 24dp at the bottom, while compact uses 16dp everywhere.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = state.dashboardState,
            contentPadding = PaddingValues(
                start = if (compact) 16.dp else 32.dp,
                top = if (compact) 16.dp else 32.dp,
                end = if (compact) 16.dp else 32.dp,
                bottom = if (compact) 16.dp else 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(if (compact) 16.dp else 24.dp),
        ) {
            item {
                DashboardPanel(
                    dashboard = inputs.dashboard,
                    compact = compact,
                    onRefresh = state.onRefreshDashboard,
                    onRetry = state.onRetryDashboard,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.DashboardDestination(
    state: AppState,
    compact: Boolean,
) {
    // Reads the dashboard from state, whereas TrainingDestination reads it from inputs.
    DashboardPanel(
        dashboard = state.dashboard,
        compact = compact,
        onRefresh = state.onRefreshDashboard,
        onRetry = state.onRetryDashboard,
    )
}

@Composable
private fun ColumnScope.SetsDestination(
    state: AppState,
    inputs: AppScreenInputs,
    compact: Boolean,
) {
    // Passes the quick-add state held in AppState together with the actions and title lookup from
    // inputs.
    QuickAddField(state.quickAdd.state, inputs.quickAddActions, inputs.setTitleOf)
}

@Composable
private fun ColumnScope.SettingsDestination(
    state: AppState,
    inputs: AppScreenInputs,
    compact: Boolean,
    horizontalPadding: Dp,
) {
    val uriHandler = LocalUriHandler.current
    Column(modifier = Modifier.padding(horizontal = horizontalPadding)) {
        val updateStatus = state.updates.status
        // Arguments are positional. The account state is null when state.account is null.
        // clock::now is passed as a function so the section reads the time when it needs it. The
        // last lambda opens the update through the URI handler.
        AccountSection(
            state.account?.state,
            inputs.accountActions,
            state.clock::now,
            Modifier,
            // The update status is only shown while sync is paused
            if (updateStatus is UpdateStatus.SyncPaused) updateStatusText(updateStatus) else null,
            { state.openUpdate(uriHandler) },
        )
    }
}

@Preview(widthDp = 1180, heightDp = 720)
@Composable
private fun TrainingDestinationDesktopFixturesPreview() {
    // Each preview pairs a declared width with the matching variant's density and font scale. Of
    // the widths 1180, 420 and 320, only 1180 is at or above the 600dp compact threshold.
    ShowcasePreview(BlockStyleVariant.Desktop.density, BlockStyleVariant.Desktop.fontScale) {
        PreviewExhibitCases(Modifier.fillMaxSize(), withInset = false, cases = surfaceExhibits)
    }
}

@Preview(widthDp = 420, heightDp = 720)
@Composable
private fun TrainingDestinationMiddleFixturesPreview() {
    ShowcasePreview(BlockStyleVariant.Middle.density, BlockStyleVariant.Middle.fontScale) {
        PreviewExhibitCases(Modifier.fillMaxSize(), withInset = false, cases = surfaceExhibits)
    }
}

@Preview(widthDp = 320, heightDp = 720)
@Composable
private fun TrainingDestinationCompactFixturesPreview() {
    ShowcasePreview(BlockStyleVariant.Compact.density, BlockStyleVariant.Compact.fontScale) {
        PreviewExhibitCases(Modifier.fillMaxSize(), withInset = false, cases = surfaceExhibits)
    }
}

@Preview(widthDp = 1180, heightDp = 720)
@Composable
private fun TrainingDestinationDesktopTrainingOutcomePreview() {
    // The same three width and variant setups are repeated for the CardError fixtures, so every
    // error case is seen at each size.
    ShowcasePreview(BlockStyleVariant.Desktop.density, BlockStyleVariant.Desktop.fontScale) {
        PreviewExhibitCases(Modifier.fillMaxSize(), withInset = false, cases = trainingOutcomeExhibits)
    }
}

@Preview(widthDp = 420, heightDp = 720)
@Composable
private fun TrainingDestinationMiddleTrainingOutcomePreview() {
    ShowcasePreview(BlockStyleVariant.Middle.density, BlockStyleVariant.Middle.fontScale) {
        PreviewExhibitCases(Modifier.fillMaxSize(), withInset = false, cases = trainingOutcomeExhibits)
    }
}

@Preview(widthDp = 320, heightDp = 720)
@Composable
private fun TrainingDestinationCompactTrainingOutcomePreview() {
    ShowcasePreview(BlockStyleVariant.Compact.density, BlockStyleVariant.Compact.fontScale) {
        PreviewExhibitCases(Modifier.fillMaxSize(), withInset = false, cases = trainingOutcomeExhibits)
    }
}
