/*
 * Shows the settings screen inside a scrolling column that fills the rest of its parent column,
 * and fills it from the shared AppState. Each control gets a current value from the state and a
 * callback bound to the matching state method. Values read through holders or computed from items
 * are cached with remember and recomputed when a revision key changes. Legal links and the privacy
 * action build their URLs from the app language at the time they are used.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.links.privacyPolicyUrl
import xyz.velmelix.memo.core.links.termsOfServiceUrl
import xyz.velmelix.memo.feature.settings.LegalLinkButton
import xyz.velmelix.memo.feature.settings.SettingsScreen
import xyz.velmelix.memo.feature.settings.TestingSettings
import xyz.velmelix.memo.feature.training.presentation.TrainingSessionModel
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.legal_privacy_policy
import xyz.velmelix.memo.resources.legal_terms_of_service
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.SideEffect
import xyz.velmelix.memo.core.ui.SystemBackHandler
import xyz.velmelix.memo.feature.dashboard.ImportDropOverlay
import xyz.velmelix.memo.feature.update.domain.UpdateStatus
import xyz.velmelix.memo.feature.update.ui.UpdateStoppedScreen
import xyz.velmelix.memo.feature.update.ui.updateStatusText
import xyz.velmelix.memo.feature.account.ui.AccountSection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import xyz.velmelix.memo.resources.action_import


// Lays out the scrollable settings column and wires each settings control
// to its state action.
@Composable
internal fun ColumnScope.SettingsDestination(
    state: AppState,
    inputs: AppScreenInputs,
    compact: Boolean,
    horizontalPadding: Dp,
) {
    // Read here because a CompositionLocal can only be read during composition, while the link
    // buttons and the privacy lambda open URIs later from click handlers.
    val uriHandler = LocalUriHandler.current
    // weight(1f) makes the column take only the height left in the parent column, which is why
    // this is a ColumnScope extension, and that bounded height is what lets verticalScroll scroll
    // the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = horizontalPadding, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // crashReportsEnabled is passed as null whenever state.crashReporting is null, whatever
        // the stored flag says. learningSettings is read from its holder only when
        // settingsRevision changes, so any change must bump that revision before the screen shows
        // it. availableModes joins the base list with three extra modes, so a base list of two
        // modes gives five. The bound updates::simulate reference is remembered on state.updates,
        // so it stays the same object until the updates instance changes.
        SettingsScreen(
            wide = !compact,
            language = state.appLanguage,
            onChangeLanguage = state::changeLanguage,
            themeMode = state.themeMode,
            onChangeTheme = state::changeTheme,
            crashReportsEnabled = state.crashReportsEnabled.takeIf { state.crashReporting != null },
            onChangeCrashReports = state::changeCrashReports,
            usageStatsEnabled = state.usageStatsEnabled,
            onChangeUsageStats = state::changeUsageStats,
            reminderSchedule = state.reminderSchedule,
            onChangeReminder = state::changeReminder,
            learningSettings = remember(state.settingsRevision) { state.learningSettings.current },
            availableModes = TrainingSessionModel.AVAILABLE_MODES + TrainingMode.DICTATION +
                TrainingMode.FLASHCARDS + TrainingMode.MATCH_PAIRS,
            onChangeLearningSettings = state::changeLearningSettings,
            onResetSettings = { state.resetSettings() },
            resetKey = state.settingsResetKey,
            legalLinks = {
                LegalLinkButton(
                    uriHandler = uriHandler,
                    language = state.appLanguage,
                    label = stringResource(Res.string.legal_privacy_policy),
                    url = { privacyPolicyUrl(it) },
                    modifier = Modifier.widthIn(min = 180.dp),
                )
                LegalLinkButton(
                    uriHandler = uriHandler,
                    language = state.appLanguage,
                    label = stringResource(Res.string.legal_terms_of_service),
                    url = { termsOfServiceUrl(it) },
                    modifier = Modifier.widthIn(min = 180.dp),
                )
            },
            testingSettings = TestingSettings(
                returnSimulated = state.returnSimulated,
                onReturnSimulatedChange = state::simulateReturn,
                onMakeReviewsDue = state::makeReviewsDue,
                paceSimulation = state.paceSimulation,
                onPaceSimulationChange = state::simulatePaceAdvice,
                onSendTestError = state::sendTestError,
                updateSimulation = state.updates.simulation,
                onUpdateSimulationChange = remember(state.updates) { state.updates::simulate },
            ),
            paceAdvice = remember(state.settingsRevision, state.paceRevision, state.items, state.activeSetId) {
                // Advice is recomputed only when the settings revision, the pace revision, the
                // item list or the active set id changes. Other changes that affect the advice
                // leave the cached value in place.
                state.learning.paceAdvice(state.items)
            },
            onDismissPaceAdvice = state::dismissPaceAdvice,
            onOpenPrivacyPolicy = {
                // Falls back to the device language when no app language is chosen.
                val tag = state.appLanguage.tag ?: Locale.current.language
                uriHandler.openUri(privacyPolicyUrl(tag))
            },
            account = {
                // The update status is only shown while sync is paused.
                val updateStatus = state.updates.status
                AccountSection(
                    state.account?.state,
                    inputs.accountActions,
                    state.clock::nowMillis,
                    Modifier,
                    if (updateStatus is UpdateStatus.SyncPaused) updateStatusText(updateStatus) else null,
                    { state.openUpdate(uriHandler) },
                )
            },
        )
    }
}

// The FAB's icon: adding words starts with the import dialog.
@Composable
private fun fabContent() {
    Icon(Icons.Rounded.Add, contentDescription = stringResource(Res.string.action_import))
}

/**
 * Writes each hover change straight into state.fileHovering, which shows or hides the drop overlay
 * further down.
 */
internal fun onFileHovering(state: AppState): (Boolean) -> Unit =
    { hovering: Boolean -> state.fileHovering = hovering }

/*
 * Lays out the app's top-level screen from the shared AppState. Window width decides compact mode,
 * which is stored in the state and shows the bottom navigation bar and the import button. The
 * current screen sends content either to the training destination or to the main destinations. The
 * drop overlay and the update-stopped screen come after the Scaffold in the box, so they draw on
 * top of it.
 */
@Composable
internal fun BoxWithConstraintsScope.AppScaffoldContent(state: AppState, inputs: AppScreenInputs) {
    val compact = maxWidth < CompactWidthBreakpoint
    // SideEffect runs after a successful composition, so the compact flag reaches the state only
    // once the frame commits.
    SideEffect { state.isCompactWindow = compact }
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
                    onClick = { state.openImport() },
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
            onUpdate = { state.openUpdate(uriHandler) },
        )
    }
}
