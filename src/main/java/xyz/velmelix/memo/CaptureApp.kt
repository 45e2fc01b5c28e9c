/*
 * Runs a one-shot capture dialog over the shared store: sets, item progress and items are loaded
 * once, then wrapped in a PasteEnvironment and an ItemAdder. Dialog state lives in one mutable
 * holder that every UI callback replaces with a modified copy. save runs plan on that state and
 * the environment. When the plan is to add, save writes through the adder, swaps in the returned
 * item list, records analytics, remembers the chosen set, signals ExternalDataChanges, and then
 * closes or opens the app. Sets and progress are never reloaded; only the items snapshot changes
 * after a save.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.locale.AppEnvironment
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.settings.SettingsKeys
import xyz.velmelix.memo.core.settings.appSettingsStore
import xyz.velmelix.memo.core.telemetry.analytics.AddSource
import xyz.velmelix.memo.core.telemetry.analytics.AnalyticsEvent
import xyz.velmelix.memo.core.telemetry.analytics.data.usageAnalytics
import xyz.velmelix.memo.core.ui.theme.MemoTheme
import xyz.velmelix.memo.core.ui.theme.ThemeMode
import xyz.velmelix.memo.feature.adding.ExternalDataChanges
import xyz.velmelix.memo.feature.adding.domain.ItemAdder
import xyz.velmelix.memo.feature.adding.domain.isUntrained
import xyz.velmelix.memo.feature.adding.presentation.PasteEnvironment
import xyz.velmelix.memo.feature.adding.presentation.QuickAddPlan
import xyz.velmelix.memo.feature.adding.presentation.captureState
import xyz.velmelix.memo.feature.adding.presentation.plan
import xyz.velmelix.memo.feature.adding.presentation.toggledWord
import xyz.velmelix.memo.feature.adding.ui.CaptureActions
import xyz.velmelix.memo.feature.adding.ui.CaptureDialog
import xyz.velmelix.memo.feature.adding.ui.PasteSetOption
import xyz.velmelix.memo.feature.dashboard.presentation.titleOrNull
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.set_default_name
import xyz.velmelix.memo.training.appClock
import xyz.velmelix.memo.training.data.ActiveSetSettingsStore
import xyz.velmelix.memo.training.data.MemoStorage
import xyz.velmelix.memo.training.learning.LearningSet

/**
 * The quick capture surface: the given [text] comes up as a capture dialog
 * tagged with [source]; the user picks which words to keep, edits the fields
 * and the destination set, then adds the marked ones to storage.
 *
 * It reads and writes the shared store (`MemoStorage`) itself.
 */
@Composable
fun CaptureApp(
    text: String,
    source: String?,
    onClose: () -> Unit,
    onOpenApp: () -> Unit,
) {
    // One remembered settings instance serves the language read, both destination-set reads and
    // the write after a save.
    val settings = remember { appSettingsStore() }
    // Read once, so a language change made elsewhere does not affect a dialog that is already
    // open.
    val language = remember { AppLanguage.fromStored(settings.getString(SettingsKeys.APP_LANGUAGE)) }

    val repository = MemoStorage.repository
    val sets = remember { repository.loadSets() }
    val progress = remember { repository.loadItemProgress() }
    // Held in state because save replaces it with the adder's result. existingItems reads
    // items.value on each call, so a later plan sees what was just added.
    val items = remember { mutableStateOf(repository.loadItems()) }
    val env = remember {
        // isUntrained passes null to the domain check for ids without progress. languageOf yields
        // null for set ids not among the loaded sets.
        PasteEnvironment(
            items = { items.value },
            isUntrained = { id -> progress[id].isUntrained() },
            languageOf = { id -> sets.firstOrNull { it.id == id }?.language },
        )
    }
    // The clock is a lambda, so the time is read at each add rather than fixed when the adder is
    // built.
    val adder = remember { ItemAdder(repository, MemoStorage.inbox, { appClock().nowMillis() }) }

    // The remembered destination set wins; failing that the set being
    // studied, then the default.
    val firstSet = remember {
        // Ids that match no loaded set are skipped. For example, if the stored capture set was
        // deleted, the active set is used; if neither matches, "default" is used.
        listOfNotNull(
            settings.getString(SettingsKeys.CAPTURE_SET),
            ActiveSetSettingsStore(settings).activeSetId,
        ).firstOrNull { id -> sets.any { it.id == id } } ?: LearningSet.DEFAULT_SET_ID
    }
    // remember has no keys, so a later different text or source does not reset the dialog state.
    val stateHolder = remember { mutableStateOf(captureState(text = text, setId = firstSet, source = source)) }

    // Plans the capture; shows a hint, or adds the items, remembers the set and leaves.
    fun save(openApp: Boolean, merge: Boolean = false) {
        // merge is true only when save is called from onMerge.
        when (val plan = stateHolder.value.plan(env, merge)) {
            // Nothing leaves the state untouched and the dialog open; Hint only sets the hint and
            // also keeps the dialog open.
            QuickAddPlan.Nothing -> Unit
            is QuickAddPlan.Hint -> stateHolder.value = stateHolder.value.copy(hint = plan.hint)
            is QuickAddPlan.Add -> {
                val batch = adder.add(items.value, plan.changes, learnSoon = true)
                // Adding items and inbox entries together gives the count; a total of zero sends
                // no event.
                items.value = batch.items
                (batch.addedCount + batch.inbox.size).takeIf { it > 0 }?.let { count ->
                    usageAnalytics().track(AnalyticsEvent.ItemsAdded(AddSource.CAPTURE, count))
                }
                // Written only after an Add plan, so the next capture starts from this set.
                settings.putString(SettingsKeys.CAPTURE_SET, stateHolder.value.setId)
                ExternalDataChanges.changed()
                if (openApp) onOpenApp() else onClose()
            }
        }
    }

    AppEnvironment(language) {
        // The theme is the app's choice as well, so the capture window matches the main window.
        MemoTheme(darkTheme = ThemeMode.fromStored(settings.getString(SettingsKeys.THEME)).isDark(isSystemInDarkTheme())) {
            val defaultName = stringResource(Res.string.set_default_name)
            val current = stateHolder.value
            // Sets whose titleOrNull is null show the localized default name.
            val setOptions = sets.map { PasteSetOption(it.id, it.titleOrNull() ?: defaultName) }

            // These callbacks are remembered without keys because they only touch stateHolder,
            // which keeps one identity.
            val onToggleWord = remember { { index: Int -> stateHolder.value = stateHolder.value.toggledWord(index) } }
            val onSetId = remember { { id: String -> stateHolder.value = stateHolder.value.copy(setId = id) } }
            val onFrontChange = remember { { text: String -> stateHolder.value = stateHolder.value.copy(front = text) } }
            val onTranslationChange = remember { { text: String -> stateHolder.value = stateHolder.value.copy(translation = text) } }
            // Keyed on onOpenApp and onClose, so a recomposition with new callers rebuilds the
            // save wrappers instead of calling stale ones.
            val onSave = remember(env, adder, settings, onOpenApp, onClose) { { save(openApp = false) } }
            val onSaveAndOpen = remember(env, adder, settings, onOpenApp, onClose) { { save(openApp = true) } }
            val onMerge = remember(env, adder, settings, onOpenApp, onClose) { { save(openApp = false, merge = true) } }

            CaptureDialog(
                current,
                setOptions,
                CaptureActions(
                    onToggleWord = onToggleWord,
                    onFrontChange = onFrontChange,
                    onTranslationChange = onTranslationChange,
                    onSet = onSetId,
                    onSave = onSave,
                    onSaveAndOpen = onSaveAndOpen,
                    onMerge = onMerge,
                    onClose = onClose,
                ),

            )
        }
    }
}
