/*
 * Shows the dashboard inside a column, built from the shared app state. It derives a dashboard UI
 * state, reports when return mode is shown, and wires the dashboard's callbacks to app state
 * actions. The derived state is rebuilt only when one of its remember keys changes, so a new value
 * read inside that block must also be added as a key.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import xyz.velmelix.memo.feature.dashboard.DashboardScreen
import xyz.velmelix.memo.feature.dashboard.ReturnHeroActions
import xyz.velmelix.memo.feature.dashboard.presentation.TrainingMethod
import xyz.velmelix.memo.feature.dashboard.presentation.buildDashboardUiState
import xyz.velmelix.memo.feature.training.presentation.TrainingSessionModel

// Dashboard destination: builds its dashboard state, effects and actions from the app state.
@Composable
private fun ColumnScope.DashboardDestination(state: AppState, compact: Boolean) {
    // Answer, swipe and match counts and the revision counters are keys so that training progress
    // or settings changes rebuild the dashboard even when items and sets stay the same.
    val dashboardState = remember(
        state.items,
        state.sets,
        state.screen,
        state.settingsRevision,
        state.activeSetId,
        state.speaker,
        state.training.state.answered,
        state.flashcards.state.swipes,
        state.match.state.matched,
        state.returnRevision,
        state.syncedDataRevision,
    ) {
        val dictationAvailable = state.dictationAvailable()
        val readiness = state.learning.returnStatus(state.items)
        // The previewed plan uses the same daily modes, with the same dictation flag, and supplies
        // the expected session size and planned modes.
        val sessionPlan = state.learning.previewSession(
            cards = state.items,
            modes = TrainingSessionModel.dailyModes(dictationAvailable = dictationAvailable),
        )
        // If dictation is unavailable, the copy below removes only DICTATION from the built
        // methods and keeps every other method.
        val ui = buildDashboardUiState(
            items = state.items,
            sets = state.sets,
            activeSetId = state.activeSetId,
            progress = state.learning.progress(),
            expectedSessionSize = sessionPlan.size,
            plannedModes = sessionPlan.map { it.mode },
            nowMillis = state.clock.nowMillis(),
            setActivity = state.learning.setActivity(),
        )
        // Dictation is hidden from the method list when it is not available.
        ui.copy(
            methods = ui.methods.filter { !(it == TrainingMethod.DICTATION && !dictationAvailable) },
            returnStatus = readiness,
        )
    }

    val returnPhase = dashboardState.returnStatus.phase
    // Keyed on the phase, so tracking runs once per phase change, and only for phases that pause
    // new items.
    LaunchedEffect(returnPhase) {
        if (returnPhase.pausesNewItems) {
            trackReturnModeShown(state)
        }
    }

    // Remembered per state instance, so the action object and callbacks keep their identity across
    // recompositions.
    val returnActions = remember(state) {
        ReturnHeroActions(
            state::endReturn,
            state::spreadReturnBacklog,
            state::startOneMoreSession,
        )
    }

    DashboardScreen(
        state = dashboardState,
        compact = compact,
        onStartSession = remember(state) { { startSession(state) } },
        onStartMethod = remember(state) { state::startMethod },
        onActivateSet = remember(state) { state::activateSet },
        onManageSets = remember(state) { { state.navigate(AppScreen.SETS) } },
        onLoadDemo = remember(state) { { loadDemo(state) } },
        onImport = remember(state) { { openImport(state) } },
        onOpenFullLibrary = remember(state) { { state.openSet(null) } },
        modifier = Modifier.weight(1f),
        returnActions = returnActions,
    )
}
