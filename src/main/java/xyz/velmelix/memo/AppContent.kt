/*
 * Wraps AppScaffoldContent in a full-size drop target and chooses a compact layout from the
 * measured width. Callbacks are remembered, passed to importFileDropTarget, and BoxWithConstraints
 * then supplies maxWidth for the breakpoint test.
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
import xyz.velmelix.memo.feature.dashboard.presentation.titleOrNull
import xyz.velmelix.memo.feature.flashcards.ui.FlashcardsScreen
import xyz.velmelix.memo.feature.flashcards.ui.flashcardsScopeTitle
import xyz.velmelix.memo.feature.match.ui.MatchScreen
import xyz.velmelix.memo.feature.match.ui.matchSetTitle
import xyz.velmelix.memo.feature.training.TrainingScreen
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import xyz.velmelix.memo.feature.notices.presentation.AppNotice
import xyz.velmelix.memo.feature.account.presentation.AccountUiState
import xyz.velmelix.memo.feature.account.ui.SyncProgressCard
import xyz.velmelix.memo.feature.update.ui.UpdateBanner
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.LaunchedEffect
import xyz.velmelix.memo.feature.dashboard.DashboardScreen
import xyz.velmelix.memo.feature.dashboard.ReturnHeroActions
import xyz.velmelix.memo.feature.dashboard.presentation.TrainingMethod
import xyz.velmelix.memo.feature.dashboard.presentation.buildDashboardUiState
import xyz.velmelix.memo.feature.training.presentation.TrainingSessionModel
import xyz.velmelix.memo.feature.flashcards.presentation.FlashcardsScope
import xyz.velmelix.memo.feature.flashcards.presentation.visibleItems
import xyz.velmelix.memo.feature.sets.presentation.ItemFilter
import xyz.velmelix.memo.feature.sets.presentation.buildSetList
import xyz.velmelix.memo.feature.sets.ui.SetListScreen
import xyz.velmelix.memo.feature.sets.ui.SetScreen
import xyz.velmelix.memo.feature.sets.ui.SetScreenActions
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.links.privacyPolicyUrl
import xyz.velmelix.memo.core.links.termsOfServiceUrl
import xyz.velmelix.memo.feature.settings.LegalLinkButton
import xyz.velmelix.memo.feature.settings.SettingsScreen
import xyz.velmelix.memo.feature.settings.TestingSettings
import xyz.velmelix.memo.training.learning.TrainingMode
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.legal_privacy_policy
import xyz.velmelix.memo.resources.legal_terms_of_service
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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

@Composable
internal fun AppScaffold(state: AppState, inputs: AppScreenInputs) {
    // Files dropped onto the window are either opened as an import file
    // or offered to IncomingText as plain text.
    // Keyed on state so the callback is rebuilt only when a different AppState arrives.
    val onHoverChange = remember(state) { onFileHovering(state) }
    val onOpenImportFile = remember(state) { state::openImportFile }
    val onIncomingText = remember { IncomingText::offer }
    val dropModifier = Modifier.fillMaxSize().importFileDropTarget(
        onHoverChange,
        onOpenImportFile,
        onIncomingText,
    )
    BoxWithConstraints(modifier = dropModifier) {
        // A 480 dp window gives compact true, and exactly 600 dp gives false.
        AppScaffoldContent(state, inputs)
    }
}

// Width below which the layout is treated as compact.
internal val CompactWidthBreakpoint = 600.dp

/*
 * Shows the composable for whichever practice screen AppState currently selects, and connects that
 * screen's callbacks to the matching controller on AppState. TrainingDestination switches on
 * state.screen to render training, flashcards or match, and renders nothing for any other screen.
 * Per-session actions go straight to the controller through method references. Actions that
 * restart a session or leave the screen go through AppState lambdas.
 */
@Composable
internal fun TrainingDestination(
    state: AppState,
    inputs: AppScreenInputs,
    compact: Boolean,
    modifier: Modifier,
) {
    val activeSet = state.activeSet
    // Computed once and shared by the training and match branches. When activeSet is null, the
    // safe call passes null to matchSetTitle instead of calling titleOrNull.
    val activeTitle = matchSetTitle(activeSet?.titleOrNull())
    when (state.screen) {
        AppScreen.TRAINING -> {
            val training = state.training
            // The controller's state is read on every recomposition, so the screen always shows
            // the controller's current value.
            val trainingState = training.state
            // Speech settings come from activeSetId, and closing or restarting goes through
            // AppState rather than the training controller.
            TrainingScreen(
                state = trainingState,
                activeTitle = activeTitle,
                compact = compact,
                onAnswerChange = training::onAnswerChange,
                onSubmit = training::submit,
                onHint = training::hint,
                onPick = training::pick,
                onNext = training::next,
                onMarkKnown = training::markKnown,
                onDontLearn = training::dontLearn,
                onTrainAgain = { state.trainAgain() },
                onClose = { state.closeTraining() },
                modifier = modifier,
                speechUi = inputs.speechFor(state.activeSetId),
                onListenHint = training::listenHint,
                onToggleInput = training::toggleInput,
                onChooseTile = training::chooseTile,
                onRemoveTile = training::removeTile,
                onMoveTile = training::moveTile,
                onRemoveLastTile = training::removeLastTile,
                onChooseTileByText = training::chooseTileByText,
                onShowTranslation = training::showTranslation,
                onStartSession = { state.startSession() },
                onStartOneMoreSession = { state.startOneMoreSession() },
            )
        }
        // Flashcards take their title from flashcardsScope and their speech settings from
        // flashcardsSetId, not from the active set.
        AppScreen.FLASHCARDS -> {
            val flashcards = state.flashcards
            val flashcardsState = flashcards.state
            FlashcardsScreen(
                state = flashcardsState,
                scopeTitle = flashcardsScopeTitle(state.flashcardsScope),
                compact = compact,
                onFlip = flashcards::flip,
                onRemember = flashcards::remember,
                onForget = flashcards::forget,
                onUndoLast = flashcards::undoLast,
                onRestartMissed = { flashcards.restartMissed() },
                onClose = { state.closeTraining() },
                modifier = modifier,
                speechUi = inputs.speechFor(state.flashcardsSetId),
            )
        }
        // Match uses the same activeTitle and activeSetId as training, so both show the active
        // set's title and speech settings.
        AppScreen.MATCH -> {
            val match = state.match
            val matchState = match.state
            MatchScreen(
                state = matchState,
                setTitle = activeTitle,
                compact = compact,
                onTap = match::tap,
                onClearSelection = match::clearSelection,
                onSettle = match::settle,
                onNextBoard = match::nextBoard,
                onAgain = { state.matchAgain() },
                onClose = { state.closeTraining() },
                modifier = modifier,
                speech = inputs.speechFor(state.activeSetId),
            )
        }
        else -> Unit
    }
}

/*
 * Lays out the main app frame for the current AppState. A Row applies the scaffold's inner padding
 * and then consumes those insets so nested content does not pad for them again. The navigation
 * rail appears only on wide layouts, and a Column holds the top bar and the destination chosen by
 * state.screen. User actions flow back into AppState through callbacks such as navigate,
 * openImport, setsModel.openAdd and updates.snooze.
 */
// Each notice kind routes its action to its own AppState method.
internal fun openNotice(state: AppState, uriHandler: UriHandler, notice: AppNotice) {
    when (notice) {
        is AppNotice.InboxWaiting -> state.openInboxFill(notice.setId)
        is AppNotice.CaughtUp -> state.openCaughtUp()
        is AppNotice.PaceSuggestion -> state.applyPaceAdvice(notice.advice)
        is AppNotice.Update -> state.openUpdate(uriHandler)
    }
}

// Only pace suggestions can be dismissed
internal fun dismissNotice(state: AppState, notice: AppNotice) {
    if (notice is AppNotice.PaceSuggestion) state.dismissPaceAdvice()
}

// Main layout: navigation rail on wide screens, the top bar and the content of the current destination.
@Composable
internal fun MainDestinations(
    state: AppState,
    inputs: AppScreenInputs,
    compact: Boolean,
    innerPadding: PaddingValues,
) {
    val screen = state.screen
    val uriHandler = LocalUriHandler.current
    Row(
        modifier =
        Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .consumeWindowInsets(innerPadding),
    ) {
        if (!compact) {
            // The import action depends on context: on SETS with a set detail open it calls
            // setsModel.openAdd, and everywhere else it opens the general import flow.
            MemoNavigationRail(
                currentScreen = screen,
                onNavigate = state::navigate,
                onAddClick = { if (screen == AppScreen.SETS && state.setDetailOpen) state.setsModel.openAdd() else state.openImport() },
                modifier = Modifier.fillMaxHeight(),
            )
        }
        // weight(1f) gives this column all the width left beside the rail, or the full width when
        // compact.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // Every screen except SETS gets the shared top bar here.
            if (screen != AppScreen.SETS) {
                // syncing is false whenever the account is null or its state is not Ready.
                AppTopBar(
                    compact = compact,
                    notices = inputs.notices,
                    onNotice = { openNotice(state, uriHandler, it) },
                    onDismissNotice = { dismissNotice(state, it) },
                    syncing =
                    (state.account?.state as? AccountUiState.Ready)
                        ?.syncing ?: false,
                )
            }
            when (screen) {
                // These screens draw nothing below the top bar in this column.
                AppScreen.TRAINING, AppScreen.FLASHCARDS, AppScreen.MATCH -> Unit
                AppScreen.DASHBOARD -> {
                    val updates = state.updates
                    // The banner shows only while bannerVisible is set, and "Maybe later" snoozes
                    // it.
                    if (updates.bannerVisible) {
                        UpdateBanner(
                            status = updates.status,
                            compact = compact,
                            onUpdate = { state.openUpdate(uriHandler) },
                            onLater = updates::snooze,
                        )
                    }
                    // progress is null when there is no account.
                    SyncProgressCard(
                        progress = state.account?.syncProgress,
                        compact = compact,
                    )
                    DashboardDestination(state = state, compact = compact)
                }
                AppScreen.SETS -> {
                    SetsDestination(state = state, inputs = inputs, compact = compact)
                }
                AppScreen.SETTINGS -> {
                    // Settings gets 16 dp of padding on compact layouts and 48 dp on wide ones.
                    val padding = if (compact) 16.dp else 48.dp
                    SettingsDestination(
                        state = state,
                        inputs = inputs,
                        compact = compact,
                        horizontalPadding = padding,
                    )
                }
            }
        }
    }
}

/*
 * Shows the dashboard inside a column, built from the shared app state. It derives a dashboard UI
 * state, reports when return mode is shown, and wires the dashboard's callbacks to app state
 * actions. The derived state is rebuilt only when one of its remember keys changes, so a new value
 * read inside that block must also be added as a key.
 */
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
            items = state.items,
            availableModes = TrainingSessionModel.dailyModes(dictationAvailable = dictationAvailable),
        )
        // If dictation is unavailable, the copy below removes only DICTATION from the built
        // methods and keeps every other method.
        val ui = buildDashboardUiState(
            items = state.items,
            sets = state.sets,
            activeSetId = state.activeSetId,
            progressById = state.learning.progress(),
            todayCards = sessionPlan.size,
            sessionModes = sessionPlan.map { it.mode },
            nowMillis = state.clock.nowMillis(),
            activity = state.learning.setActivity(),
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
            state.trackReturnModeShown()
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
        onStartTraining = remember(state) { { state.startSession() } },
        onMethodClick = remember(state) { state::startMethod },
        onSelectDeck = remember(state) { state::activateSet },
        onOpenAllSets = remember(state) { { state.navigate(AppScreen.SETS) } },
        onLoadDemo = remember(state) { { state.loadDemo() } },
        onOpenImport = remember(state) { { state.openImport() } },
        onOpenStatistics = remember(state) { { state.openSet(null) } },
        modifier = Modifier.weight(1f),
        returnActions = returnActions,
    )
}

/*
 * Renders the sets destination inside a column, showing either the list of all sets or one set's
 * detail screen together with its dialogs. Both branches read the shared AppState, and the detail
 * branch also reads AppScreenInputs and the sets model. Each callback is wrapped in remember,
 * keyed on the objects it closes over, so it keeps its identity across recompositions until one of
 * those objects changes. Actions lead back into state, into the sets model, or into helpers that
 * start study sessions or open import flows.
 */
@Composable
private fun ColumnScope.SetsDestination(state: AppState, inputs: AppScreenInputs, compact: Boolean) {
  // setDetailOpen picks the branch, and onBack clears it to return to the list.
  if (!state.setDetailOpen) {
    // The study counters are only keys: they make the list refresh after any session.
    val setList = remember(
      state.items, state.sets, state.activeSetId, state.screen, state.setDetailOpen,
      state.settingsRevision, state.training.state.answered, state.flashcards.state.swipes,
      state.match.state.matched,
    ) {
      // The clock is read only when this block reruns, so the list's time reflects the last key
      // change and does not advance on its own.
      buildSetList(
        state.items, state.sets, state.activeSetId, state.learning.progress(),
        state.learning.setActivity(), state.clock.nowMillis(),
      )
    }
    // Keyed on state alone, so these lambdas are rebuilt only when a different AppState instance
    // arrives.
    val onOpenSet = remember(state) { { id: String? -> state.openSet(id) } }
    val onTileTap = remember(state) { { id: String -> state.activateSet(id) } }
    val onStartNew = remember(state) { { state.openImport() } }
    SetListScreen(
      sets = setList, compact = compact, onOpenSet = onOpenSet,
      onActivateSet = onTileTap, onNewSet = onStartNew,
      modifier = Modifier.weight(1f),
    )
  } else {
    val setsModel = state.setsModel
    val detail = inputs.setUi
    val itemDetails = inputs.itemDetails
    val filter = setsModel.state.filter
    val query = setsModel.state.query
    // These callbacks touch only the sets model, so the model is their only key.
    val onOpenRename = remember(setsModel) { { setsModel.openRename() } }
    val onOpenLanguage = remember(setsModel) { { setsModel.openLanguage() } }
    val onOpenDeleteSet = remember(setsModel) { { setsModel.openDeleteSet() } }
    val onOpenResetProgress = remember(setsModel) { { setsModel.openResetProgress() } }
    val onSelectFilter = remember(setsModel) { { mode: ItemFilter -> setsModel.selectFilter(mode) } }
    val onSearch = remember(setsModel) { { query: String -> setsModel.search(query) } }
    val onSelectItem = remember(setsModel) { { id: String? -> setsModel.selectItem(id) } }
    val onOpenEdit = remember(setsModel) { { id: String -> setsModel.openEdit(id) } }
    val onDeleteItem = remember(setsModel) { { id: String -> setsModel.deleteItem(id) } }
    val onToggleSuspend = remember(setsModel) { { id: String -> setsModel.toggleSuspend(id) } }
    val actions = SetScreenActions(
      onBack = remember(state) { { state.setDetailOpen = false } },
      onTrain = remember(state, detail) {
        {
          // The set is selected before the session starts, so the session begins with this set
          // already chosen.
          state.selectSet(detail.setId)
          state.startSession()
        }
      },
      onFlashcards = remember(state, setsModel, detail) {
        {
          // Cards follow the detail rows' current order and take the filter from setsModel.state at tap
          // time, not the filter value captured during composition.
          val setItems = setsModel.setItems()
          val idsInOrder = detail.rows.map { it.id }
          state.startFlashcards(
            visibleItems(setItems, idsInOrder),
            FlashcardsScope(setTitle = detail.title, filter = setsModel.state.filter),
          )
        }
      },
      onAdd = remember(compact, state, setsModel) {
        {
          // In a compact layout the quick-add sheet opens, while wider layouts use the sets
          // model's add flow.
          if (compact) state.showQuickAddSheet = true else setsModel.openAdd()
        }
      },
      onRename = onOpenRename,
      onLanguage = onOpenLanguage,
      onAddFromFile = remember(state, detail) { { state.openImport(detail.setId) } },
      onPasteList = remember(state, detail) { { state.openPasteList(detail.setId) } },
      onExport = remember(state, detail) { { state.exportSetId = detail.setId } },
      onGenerateWithAi = remember(state, detail) { { state.openGenerateWithAi(detail.setId) } },
      onFillInbox = remember(state, detail) { { state.openInboxFill(detail.setId) } },
      onDeleteSet = onOpenDeleteSet,
      onResetProgress = onOpenResetProgress,
      onFilter = onSelectFilter,
      onQuery = onSearch,
      onSelectItem = onSelectItem,
      onEditItem = onOpenEdit,

      onDeleteItem = onDeleteItem,
      onToggleSuspend = onToggleSuspend,
    )
    // inboxCount counts the inbox entries whose setId matches this set, and it is recomputed on
    // every composition.
    SetScreen(
      state = detail, itemDetails = itemDetails,
      filter = filter, query = query, compact = compact,
      actions = actions,
      modifier = Modifier.weight(1f),
      inboxCount = state.inbox.count { it.setId == detail.setId },
    ) {
      // The dialogs are passed as trailing content, so they render within SetScreen.
      SetDialogs(state, inputs)

    }
  }
}

/*
 * Shows the settings screen inside a scrolling column that fills the rest of its parent column,
 * and fills it from the shared AppState. Each control gets a current value from the state and a
 * callback bound to the matching state method. Values read through holders or computed from items
 * are cached with remember and recomputed when a revision key changes. Legal links and the privacy
 * action build their URLs from the app language at the time they are used.
 */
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
