/*
 * Root composable that assembles the whole app from one retained AppState. It picks the active
 * speaker, pushes speech, scheduler, snackbar and coroutine scope into the state, and logs startup
 * timing. It then derives each screen's projection (set view, item details, notices, hidden speak
 * buttons) inside remember blocks keyed on the data and revision counters they read. The effect
 * composables run next, and everything is wrapped in the language environment, speech composition
 * locals and theme. AppScaffold and AppDialogs receive one shared AppScreenInputs.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.tooling.preview.Preview
import org.jetbrains.compose.resources.stringResource
import kotlin.time.TimeSource
import xyz.velmelix.memo.core.locale.AppEnvironment
import xyz.velmelix.memo.core.log.AppLog
import xyz.velmelix.memo.core.reminders.rememberReminderScheduler
import xyz.velmelix.memo.core.speech.NeuralModelState
import xyz.velmelix.memo.core.speech.PreferredSpeaker
import xyz.velmelix.memo.core.speech.LocalNeuralSpeech
import xyz.velmelix.memo.core.speech.LocalSpeaker
import xyz.velmelix.memo.core.speech.LocalSpeechRate
import xyz.velmelix.memo.core.speech.rememberNeuralSpeech
import xyz.velmelix.memo.core.speech.rememberSpeaker
import xyz.velmelix.memo.core.speech.ui.SpeechUi
import xyz.velmelix.memo.core.ui.rememberRetained
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.feature.adding.ui.QuickAddActions
import xyz.velmelix.memo.feature.dashboard.presentation.titleOrNull
import xyz.velmelix.memo.feature.notices.presentation.AppNotice
import xyz.velmelix.memo.feature.notices.presentation.buildNotices
import xyz.velmelix.memo.feature.notices.presentation.updateNotice
import xyz.velmelix.memo.feature.sets.presentation.buildItemDetails
import xyz.velmelix.memo.feature.sets.presentation.buildSetUiState
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.set_default_name
import xyz.velmelix.memo.training.learning.SpeechEngine
import xyz.velmelix.memo.training.learning.TrainingMode

@Composable
@Preview
fun App() {
    // Remembered once, so both startup log lines measure from the first call of App().
    val appStart = remember { TimeSource.Monotonic.markNow() }
    val state = rememberRetained("app.state") { AppState() }
    // Keyed on the state instance, so resetTransient runs once per AppState and not on every
    // recomposition.
    remember(state) { state.resetTransient() }
    val systemSpeaker = rememberSpeaker()
    val neuralSpeech = rememberNeuralSpeech()
    val settingsRevision = state.settingsRevision
    // Recomputed only when settingsRevision changes, so a settings edit that does not bump the
    // revision is not seen here.
    val settings = remember(settingsRevision) { state.learningSettings.current.speech }

    // With the neural engine selected, neural speech is preferred and the
    // system speaker is the fallback; otherwise only system speech is used.
    val speaker = remember(systemSpeaker, neuralSpeech, settings.engine) {
        // If NEURAL is selected but rememberNeuralSpeech returned null, this falls through to
        // systemSpeaker.
        if (settings.engine == SpeechEngine.NEURAL && neuralSpeech != null) {
            PreferredSpeaker(neuralSpeech, systemSpeaker)
        } else {
            systemSpeaker
        }
    }
    LaunchedEffect(neuralSpeech, settings.voice) {
        // Reapplied whenever the voice setting or the neural instance changes; a null neural
        // instance is skipped.
        neuralSpeech?.voice = settings.voice
    }
    // Warm the neural speech graph once its model is ready, but only while
    // the neural engine is selected. Re-keyed on the model state.
    val model = neuralSpeech?.model
    // Keying on model relaunches the effect when the model state changes, for example when it
    // becomes Ready. prepare is then called once for that state.
    LaunchedEffect(neuralSpeech, settings.engine, model) {
        if (settings.engine == SpeechEngine.NEURAL) {
            neuralSpeech?.let {
                if (it.model == NeuralModelState.Ready) it.prepare()
            }
        }
    }
    // Guarded so state.speaker is written only when the chosen speaker actually changes.
    if (state.speaker != speaker) {
        state.speaker = speaker
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // Assigned on every composition, but the value is the same remembered instance each time.
    state.snackbarHostState = snackbarHostState
    state.reminderScheduler = rememberReminderScheduler()

    val scope = rememberCoroutineScope()
    // This scope belongs to App's composition, so coroutines launched through state.scope are
    // cancelled when App leaves the composition.
    state.scope = scope

    // Startup timing: time to the first composition and to the first frame.
    LaunchedEffect(Unit) {
        AppLog.d(STARTUP, "first composition: ${appStart.elapsedNow().inWholeMilliseconds} ms")
        // Suspends until the next frame is produced, so the following log measures time to the
        // first drawn frame.
        withFrameNanos {}
        AppLog.i(STARTUP, "first frame: ${appStart.elapsedNow().inWholeMilliseconds} ms after App() started")
    }

    // Each screen's projection is rebuilt only when the data it reads changes,
    // so unrelated recompositions hand the screens the same instances.
    val setsModel = state.setsModel
    val setState = setsModel.state
    // These are activity counters plus the settings revision. Spreading them into the keys below
    // rebuilds progress-dependent projections after any answer, swipe or match.
    val progressKeys = arrayOf<Any?>(
        state.training.state.answered,
        state.flashcards.state.swipes,
        state.match.state.matched,
        state.settingsRevision,
    )
    val setUi = remember(
        state.items, state.sets, state.activeSetId, setState.setId, setState.filter, setState.query,
        setsModel.revision, *progressKeys,
    ) {
        buildSetUiState(
            set = setsModel.currentSet(),
            allSets = state.sets,
            activeSetId = state.activeSetId,
            setItems = setsModel.setItems(),
            progressById = state.learning.progress(),
            nowMillis = state.clock.nowMillis(),
            filter = setState.filter,
            query = setState.query,
        )
    }
    val itemDetails = remember(
        state.items, setState.selectedItemId, setsModel.revision, *progressKeys,
    ) {
        // Yields null when nothing is selected or the selected id is no longer among state.items.
        setState.selectedItemId?.let { selectedId ->
            state.items.find { it.id == selectedId }?.let { item ->
                buildItemDetails(
                    item = item,
                    progress = state.learning.progress()[selectedId],
                    log = state.learning.reviewLog(selectedId),
                    settings = state.learning.settings,
                    nowMillis = state.clock.nowMillis(),
                )
            }
        }
    }
    // state.screen is a key, so the caught-up flag is re-evaluated on every screen change as well
    // as on data changes.
    val caughtUp = remember(
        state.items, state.activeSetId, state.screen, state.returnRevision, state.syncedDataRevision, settingsRevision,
    ) { state.learning.returnStatus(state.items).caughtUpNotice }
    val paceAdvice = remember(
        state.items, state.activeSetId, state.screen, state.paceRevision, state.syncedDataRevision, settingsRevision,
    ) { state.learning.paceAdvice(state.items) }
    val updateStatus = state.updates.status
    val notices = remember(
        state.inbox, state.sets, state.activeSetId, caughtUp, paceAdvice, updateStatus,
    ) {
        // Order is fixed: update notice, then caught-up, then pace suggestion, then inbox notices.
        // listOfNotNull drops the absent ones.
        listOfNotNull(
            updateNotice(updateStatus),
            // Caught-up notice for the active set.
            state.activeSet.takeIf { caughtUp }?.let {
                // Present only while caughtUp is true for the active set.
                AppNotice.CaughtUp(setId = it.id, setTitle = it.titleOrNull())
            },
            paceAdvice?.let { AppNotice.PaceSuggestion(it) },
        ) + buildNotices(state.inbox, state.sets, state.activeSetId)
    }

    // Training modes whose speak buttons are hidden by the current settings.
    val hiddenSpeakButtons = remember(settingsRevision) {
        // Collects the modes whose speak buttons are not shown; an empty set means every mode
        // shows them.
        state.learningSettings.current.let { settings ->
            TrainingMode.entries.filterNot(settings::showsSpeakButtons).toSet()
        }
    }

    val quickAdd = state.quickAdd
    // Keyed on the quickAdd instance, so screens get the same QuickAddActions until quickAdd
    // itself is replaced.
    val actions = remember(quickAdd) {
        QuickAddActions(
            onTextChange = quickAdd::changeText,
            onSubmit = { quickAdd.submit() },
            onMerge = { quickAdd.mergeTranslations() },
            onUndo = quickAdd::undo,
        )
    }
    val accountActions = rememberAccountActions(state)

    AppSyncEffects(state)

    AppAnalyticsEffects(state)

    AppSnackbarEffects(state)

    // Receives the set id of the current set projection, so it follows setUi rather than
    // state.activeSetId directly.
    AppDataEffects(state, setUi.setId)

    AppEnvironment(language = state.appLanguage) {
        CompositionLocalProvider(
            LocalSpeaker provides speaker,
            LocalNeuralSpeech provides neuralSpeech,
            LocalSpeechRate provides settings.rate,
        ) {
            // The stored theme mode decides darkness, with the system dark-theme flag passed in
            // for it to consult.
            MemoTheme(darkTheme = state.themeMode.isDark(isSystemInDarkTheme())) {
                AppReminderEffects(state)
                // Resolved inside AppEnvironment and listed as a key of inputs, so set titles are
                // rebuilt when this resolved string changes.
                val defaultSetTitle = stringResource(Res.string.set_default_name)

                val inputs = remember(
                    setUi,
                    itemDetails,
                    notices,
                    settings,
                    hiddenSpeakButtons,
                    defaultSetTitle,
                    actions,
                    accountActions,
                ) {
                    // speechFor and setTitleFor call state.setById at call time. They therefore
                    // see current set data even though inputs is rebuilt only when its keys
                    // change.
                    AppScreenInputs(
                        setUi = setUi,
                        itemDetails = itemDetails,
                        notices = notices,
                        speechFor = { setId ->
                            SpeechUi(
                                languageTag = state.setById(setId)?.language,
                                rate = settings.rate,
                                autoSpeak = settings.autoSpeak,
                                hiddenButtons = hiddenSpeakButtons,
                            )
                        },
                        setTitleOf = { id -> state.setById(id)?.titleOrNull() ?: defaultSetTitle },
                        quickAddActions = actions,
                        accountActions = accountActions,

                    )
                }
                // The scaffold and the dialogs share the same inputs instance.
                AppScaffold(state, inputs)
                AppDialogs(state, inputs)
            }
        }
    }
}
