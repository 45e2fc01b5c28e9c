/*
 * Declares the top-level string constant STARTUP in the app package.
 */
package xyz.velmelix.memo

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.log.AppLog
import xyz.velmelix.memo.core.reminders.ReminderScheduler
import xyz.velmelix.memo.core.reminders.ReminderStore
import xyz.velmelix.memo.core.settings.AppSettingsStore
import xyz.velmelix.memo.core.settings.SettingsKeys
import xyz.velmelix.memo.core.settings.appSettingsStore
import xyz.velmelix.memo.core.speech.NoSpeaker
import xyz.velmelix.memo.core.speech.Speaker
import xyz.velmelix.memo.core.telemetry.CrashReporting
import xyz.velmelix.memo.core.telemetry.analytics.AddSource
import xyz.velmelix.memo.core.telemetry.analytics.AnalyticsEvent
import xyz.velmelix.memo.core.telemetry.analytics.SessionKind
import xyz.velmelix.memo.core.telemetry.analytics.UsageAnalytics
import xyz.velmelix.memo.core.telemetry.analytics.data.usageAnalytics
import xyz.velmelix.memo.core.ui.text.UiText
import xyz.velmelix.memo.core.ui.theme.ThemeMode
import xyz.velmelix.memo.feature.account.presentation.AccountModel
import xyz.velmelix.memo.feature.adding.domain.ItemAdder
import xyz.velmelix.memo.feature.adding.domain.isUntrained
import xyz.velmelix.memo.feature.adding.presentation.GenerateWithAiState
import xyz.velmelix.memo.feature.adding.presentation.InboxFillModel
import xyz.velmelix.memo.feature.adding.presentation.PasteEnvironment
import xyz.velmelix.memo.feature.adding.presentation.PasteListModel
import xyz.velmelix.memo.feature.adding.presentation.QuickAddModel
import xyz.velmelix.memo.feature.dashboard.presentation.titleOrNull
import xyz.velmelix.memo.feature.flashcards.presentation.FlashcardsModel
import xyz.velmelix.memo.feature.flashcards.presentation.FlashcardsScope
import xyz.velmelix.memo.feature.match.presentation.MatchModel
import xyz.velmelix.memo.feature.sets.presentation.SetScreenModel
import xyz.velmelix.memo.feature.training.presentation.TrainingSessionModel
import xyz.velmelix.memo.feature.update.data.UpdateConfigRepository
import xyz.velmelix.memo.feature.update.presentation.UpdateModel
import xyz.velmelix.memo.sync.remote.aprenzoHttpClient
import xyz.velmelix.memo.training.AppClock
import xyz.velmelix.memo.training.ImportSource
import xyz.velmelix.memo.training.LearningItem
import xyz.velmelix.memo.training.TrainingRepository
import xyz.velmelix.memo.training.appClock
import xyz.velmelix.memo.training.data.ActiveSetSettingsStore
import xyz.velmelix.memo.training.data.LearningSettingsStore
import xyz.velmelix.memo.training.data.MemoStorage
import xyz.velmelix.memo.training.data.PaceSettingsStore
import xyz.velmelix.memo.training.data.ReturnSettingsStore
import xyz.velmelix.memo.training.defaultImportSource
import xyz.velmelix.memo.training.defaultLearningRepository
import xyz.velmelix.memo.training.defaultTrainingRepository
import xyz.velmelix.memo.training.learning.ItemProgress
import xyz.velmelix.memo.training.learning.LearningService
import xyz.velmelix.memo.training.learning.LearningSet
import xyz.velmelix.memo.training.learning.pacing.PaceReason

const val STARTUP = "Startup"

/*
 * Builds the app's storage, settings, learning engine and per-screen models once at construction,
 * and mirrors their data (items, inbox, sets, active set) into Compose snapshot state. Property
 * initializers run top to bottom, so each store and service is created before the models that take
 * it, and later fields such as paceSimulation read from the already built learning service.
 * Changes to items go through saveItems, reloadSets or refreshAfterAdding, which keep the item
 * list, the learning service and the derived sets in step. The lateinit snackbar host, reminder
 * scheduler and coroutine scope must be assigned before anything reads them.
 */
// All top-level app state: navigation, dialogs, the dropped-file overlay and the status
// message, held in snapshot state so Compose recomposes on every change.
@Stable
@Suppress("TooManyFunctions")
internal class AppState {
    /**
     * The repository is built inside AppLog.timed under the "Startup" label, so database setup is
     * timed together with repository creation.
     */
    val repository: TrainingRepository = AppLog.timed(STARTUP, "database + repository") {
        defaultTrainingRepository()
    }
    val importSource: ImportSource = defaultImportSource()
    /**
     * Every nowMillis lambda below calls this clock at call time rather than capturing a fixed
     * timestamp.
     */
    val clock: AppClock = appClock()

    // Key-value app settings.
    val settingsStore: AppSettingsStore = appSettingsStore()

    // Learning preferences, persisted in the settings store.
    val learningSettings: LearningSettingsStore = MemoStorage.learningSettingsStore(settingsStore)

    // The learning engine, timed at startup when logging is enabled.
    val learning: LearningService = AppLog.timed(STARTUP, "learning service") {
        // The service gets its own repository from defaultLearningRepository rather than the
        // training repository above. Its return store combines the synced settings store with the
        // plain settings store.
        LearningService(
            repository = defaultLearningRepository(),
            settingsProvider = learningSettings,
            clock = { clock.nowMillis() },
            activeSetStore = ActiveSetSettingsStore(settingsStore),
            returnStore = ReturnSettingsStore(MemoStorage.syncedSettingsStore(settingsStore), settingsStore),
            paceStore = PaceSettingsStore(settingsStore),
        )
    }

    // Per-screen session models over the learning service.
    val training: TrainingSessionModel = TrainingSessionModel(
        service = learning,
        clock = { clock.nowMillis() },
        // Remembers the input mode chosen for a training mode in the tile settings.
        onInputModeChange = { mode, input ->
            val current = learningSettings.current
            learningSettings.save(
                current.copy(tiles = current.tiles.copy(inputModes = current.tiles.inputModes + (mode to input))),
            )
        },
    )
    /**
     * Flashcards and match share the same learning service as training, so progress recorded by
     * one is seen by the others.
     */
    val flashcards: FlashcardsModel = FlashcardsModel(
        service = learning,
        clock = { clock.nowMillis() },
    )
    val match: MatchModel = MatchModel(
        service = learning,
        clock = { clock.nowMillis() },
    )

    // Study reminders, persisted in the settings store.
    val reminderStore: ReminderStore = ReminderStore(settingsStore)

    /**
     * The adder works on the training repository and the shared inbox storage, stamping additions
     * with the app clock.
     */
    val itemAdder: ItemAdder = ItemAdder(repository, MemoStorage.inbox, clock = { clock.nowMillis() })
    /**
     * Loaded once at construction; saveItems, reloadSets and refreshAfterAdding replace it
     * afterwards.
     */
    var items by mutableStateOf(
        AppLog.timed(STARTUP, "load items") { repository.loadItems() },
    )

    // Inbox entries still waiting to be filled in.
    var inbox by mutableStateOf(
        AppLog.timed(STARTUP, "load inbox") { MemoStorage.inbox.loadInbox() },
    )

    // The learning sets.
    var sets by mutableStateOf(
        AppLog.timed(STARTUP, "load sets") { learning.sets() },
    )
    /**
     * Mirrors the service's active set id; selectSet and reloadSets read it back from the service
     * after each change.
     */
    var activeSetId by mutableStateOf(learning.activeSetId)
    /**
     * Looked up in the current sets on every read, so it becomes null when the active id no longer
     * matches any set.
     */
    val activeSet: LearningSet? get() = setById(activeSetId)

    /**
     * The app starts on the dashboard.
     */
    var screen by mutableStateOf(AppScreen.DASHBOARD)

    // The Sets screen shows either the set list (false) or one set's detail (true).
    // Navigating to Sets clears it back to the list.
    var setDetailOpen by mutableStateOf(false)

    // The screen to return to when leaving training.
    var trainingReturn by mutableStateOf(AppScreen.DASHBOARD)
    /**
     * Starts with both scope values null.
     */
    var flashcardsScope by mutableStateOf(FlashcardsScope(null, null))

    // The set the next flashcard session is scoped to.
    var flashcardsSetId by mutableStateOf<String?>(null)
    /**
     * Fields of the import dialog: its visibility, the chosen path and the name for a new set.
     */
    var showImportDialog by mutableStateOf(false)
    var importPath by mutableStateOf("")
    var importSetName by mutableStateOf("")
    /**
     * When true, the new set's name is taken from the imported file; it starts true.
     */
    var importSetNameFromFile by mutableStateOf(true)

    // The set the next import attaches to; null = a new set named in the import dialog.
    var importTargetSetId by mutableStateOf<String?>(null)
    /**
     * Visibility of the paste list dialog.
     */
    var showPasteList by mutableStateOf(false)

    // Whether the paste dialog was opened from the dashboard.
    var pasteFromHome by mutableStateOf(false)

    // The quick add sheet.
    var showQuickAddSheet by mutableStateOf(false)

    // The inbox fill page; its entries live in `inbox`.
    var showInboxFill by mutableStateOf(false)

    // State of the "Generate with AI" dialog; null while it is closed.
    var generateAi by mutableStateOf<GenerateWithAiState?>(null)

    // UI language and theme are read from the settings store at startup.
    var appLanguage by mutableStateOf(AppLanguage.fromStored(settingsStore.getString(SettingsKeys.APP_LANGUAGE)))
    /**
     * Reminder settings loaded from the reminder store at startup.
     */
    var reminderSchedule by mutableStateOf(reminderStore.load())

    // Bumped after a settings change.
    var settingsRevision by mutableStateOf(0)
    var settingsResetKey by mutableStateOf(0)
    /**
     * Read from the "app_theme" key, as the language is from "app_language".
     */
    var themeMode by mutableStateOf(ThemeMode.fromStored(settingsStore.getString(SettingsKeys.THEME)))

    // Crash reporting, only when available; its opt-in is mirrored into state.
    val crashReporting: CrashReporting? = CrashReporting.instance?.takeIf { it.isAvailable }
    /**
     * False whenever crash reporting is unavailable, because crashReporting is then null.
     */
    var crashReportsEnabled by mutableStateOf(crashReporting?.isEnabled ?: false)

    // Usage analytics; the consent question shows until it has been asked.
    val analytics: UsageAnalytics = usageAnalytics()
    /**
     * Both values come from the analytics service at construction.
     */
    var usageStatsEnabled by mutableStateOf(analytics.isEnabled())
    var showUsageStatsQuestion by mutableStateOf(!analytics.consentAsked)

    // The analytics session currently being tracked, if any.
    var analyticsSession: SessionKind? = null

    // Source reported for items added through the paste dialog.
    var pasteSource: AddSource = AddSource.PASTE

    // Whether return mode was already tracked.
    var returnModeTracked: Boolean = false

    // App updates.
    val updates: UpdateModel = UpdateModel(
        repository = UpdateConfigRepository(
            clientFactory = { aprenzoHttpClient() },
            store = settingsStore,
        ),
        store = settingsStore,
        nowMillis = { clock.nowMillis() },
    )

    /**
     * No account model until one is assigned.
     */
    var account by mutableStateOf<AccountModel?>(null)

    // Revision counters bumped so that screens reload after changes.
    var syncedDataRevision by mutableStateOf(0)
    /**
     * These counters start at zero.
     */
    var syncRequests by mutableStateOf(0)
    var returnRevision by mutableStateOf(0)
    var paceRevision by mutableStateOf(0)

    // Learning pace: the simulated advice and the pending pace switch.
    var paceSimulation by mutableStateOf<PaceReason?>(learning.getSimulatedPaceAdvice())
    /**
     * No pace switch is pending at startup.
     */
    var paceSwitch by mutableStateOf<PaceSwitch?>(null)

    // Whether return mode is simulated.
    var returnSimulated by mutableStateOf(learning.isReturnSimulated())


    /**
     * The status message and these notices are cleared together by resetTransient.
     */
    var statusMessage by mutableStateOf<UiText?>(null)
    var setSwitch by mutableStateOf<SetSwitch?>(null)
    var pastedBatch by mutableStateOf<PastedBatch?>(null)
    var returnUndo by mutableStateOf<ReturnUndo?>(null)

    // The set whose export dialog is open.
    var exportSetId by mutableStateOf<String?>(null)

    // True while a file drag hovers the window.
    var fileHovering by mutableStateOf(false)

    // Whether the window is compact.
    var isCompactWindow by mutableStateOf(false)

    // Text-to-speech; a no-op speaker until one is set.
    var speaker: Speaker by mutableStateOf(NoSpeaker)
    /**
     * Accessing any of these before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var snackbarHostState: SnackbarHostState
    lateinit var reminderScheduler: ReminderScheduler
    lateinit var scope: CoroutineScope

    /**
     * The lambdas read items at call time, and route saves and reloads through this class so its
     * state stays in step.
     */
    val setsModel: SetScreenModel = SetScreenModel(learning, { items }, { saveItems(it) }, { reloadSets() })

    // Environment shared by the add dialogs: current items, untrained check and set language.
    val addingEnv: PasteEnvironment = PasteEnvironment(
        { items },
        { id -> isUntrained(learning.progress()[id]) },
        { setId -> sets.firstOrNull { it.id == setId }?.language },
    )
    /**
     * The paste list model and quick add share one adding environment.
     */
    val pasteList: PasteListModel = PasteListModel(addingEnv)
    val quickAdd: QuickAddModel = QuickAddModel(
        addingEnv,
        { changes ->
            itemAdder.add(items, changes, true).also {
                // The adder returns the full updated list, which replaces items and refreshes sets
                // and the inbox.
                refreshAfterAdding(it.items)
                // Items routed to the inbox count as added too: 3 added items plus 2 inbox entries
                // report a count of 5.
                trackAdded(AddSource.QUICK_ADD, it.addedCount + it.inbox.size)
            }
        },
        { batch -> refreshAfterAdding(itemAdder.undo(items, batch)) },
    )

    // Inbox fill: fill an entry, delete it, or save it back.
    val inboxFill: InboxFillModel = InboxFillModel(
        { entry, back, type -> fillInboxEntry(entry, back, type) },
        { entry ->
            MemoStorage.inbox.delete(listOf(entry.id))
            // Reloaded after the delete so the inbox state matches storage.
            reloadInbox()
        },
        { entry ->
            MemoStorage.inbox.save(listOf(entry))
            // Reloaded after the save for the same reason.
            reloadInbox()
        },
    )

    /** Clear every transient overlay and message. */
    fun resetTransient() {
        // Only notices and the drag hover flag are reset; the screen and open dialogs such as the
        // import dialog keep their state.
        statusMessage = null
        setSwitch = null
        pastedBatch = null
        returnUndo = null
        paceSwitch = null
        exportSetId = null
        fileHovering = false
    }

    /**
     * Delegates to the domain check. The adding environment passes it the progress looked up by
     * item id, which is null for an item with no progress entry.
     */
    fun isUntrained(progress: ItemProgress?): Boolean = progress.isUntrained()

    /** Track [count] items added from [source]; nothing when none were added. */
    fun trackAdded(source: AddSource, count: Int) {
        // A count of zero or less sends no event.
        if (count > 0) analytics.track(AnalyticsEvent.ItemsAdded(source, count))
    }

    /**
     * Persists first, then updates state, then reloads the service so the sets are derived from
     * the saved items. Unlike refreshAfterAdding it does not reload the inbox.
     */
    fun saveItems(updated: List<LearningItem>) {
        repository.saveItems(updated)
        items = updated
        learning.reload()
        sets = learning.sets()
    }

    /** Re-read the inbox from storage into state. */
    fun reloadInbox() {
        // Replaces the whole inbox list with what storage returns.
        inbox = MemoStorage.inbox.loadInbox()
    }

    /**
     * Rereads the inbox, the items and the sets from storage. The active id is read back last
     * because the reload may change which set the service considers active.
     */
    fun reloadSets() {
        reloadInbox()
        items = repository.loadItems()
        learning.reload()
        sets = learning.sets()
        activeSetId = learning.activeSetId
    }

    /**
     * Takes the list produced by the adder and does not call repository.saveItems itself; it then
     * refreshes the service, the sets and the inbox.
     */
    fun refreshAfterAdding(updated: List<LearningItem>) {
        items = updated
        learning.reload()
        sets = learning.sets()
        reloadInbox()
    }

    /**
     * Returns null when setId is null or matches no set.
     */
    fun setById(setId: String?): LearningSet? = sets.find { it.id == setId }

    /**
     * The active id is read back from the service instead of being set to setId, so state matches
     * whatever the service kept.
     */
    fun selectSet(setId: String) {
        learning.setActiveSet(setId)
        activeSetId = learning.activeSetId
    }

    /** selectSet plus the set-switch notice with the previous set id and the new set's title. */
    fun activateSet(setId: String) {
        // The previous id is captured before selectSet changes it. For example, with "a" active,
        // activateSet("b") produces SetSwitch("a", title of "b"), while activateSet("a") returns
        // with no notice.
        val before = activeSetId
        if (setId == before) return
        selectSet(setId)
        setSwitch = SetSwitch(before, setById(setId)?.titleOrNull())
    }

    /** Open a nav level (going to Sets leaves the per-set detail view too). */
    fun navigate(target: AppScreen) {
        // Going to Sets always lands on the list, not on a detail view left open earlier.
        if (target == AppScreen.SETS) setDetailOpen = false
        screen = target
    }

    /** Open one set's detail view in the Sets tab. */
    fun openSet(setId: String?) {
        // The model opens the set first, then the Sets tab switches to its detail view.
        setsModel.open(setId)
        setDetailOpen = true
        screen = AppScreen.SETS
    }

    // The set whose detail view is showing, if any.
    val openSetId: String?
        get() = if (screen == AppScreen.SETS && setDetailOpen) setsModel.currentSet().id else null

    /** Toolbar back: leave training, close the item details, leave a set's detail view for the
     *  set list, or fall back to the dashboard. */
    fun back(itemDetailsOpen: Boolean) {
        // Checked in order: while training, back always closes training, even if itemDetailsOpen
        // is true. On the Sets screen with details open and item details closed, back returns to
        // the list. Anywhere else it goes to the dashboard.
        when {
            screen.isTraining -> closeTraining()
            itemDetailsOpen -> setsModel.selectItem(null)
            screen == AppScreen.SETS && setDetailOpen -> setDetailOpen = false
            else -> screen = AppScreen.DASHBOARD
        }
    }
}
