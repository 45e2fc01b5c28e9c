/*
 * Wires AppState to background work through keyed LaunchedEffect blocks: account sync and the live
 * connection, snackbars with undo, data arriving from outside the app, and the OS reminder
 * schedule. Each block reruns when one of its keys changes, and Compose cancels the previous run
 * of that block first. Several snackbar effects take a one-shot value from AppState, wait for the
 * snackbar to close, and then set the value back to null so that a later value triggers them
 * again. Account actions are closures over the current account model and launch their suspending
 * calls on state.scope.
 */
package xyz.velmelix.memo

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import xyz.velmelix.memo.core.reminders.ReminderTexts
import xyz.velmelix.memo.core.ui.text.resolve
import xyz.velmelix.memo.core.ui.text.uiText
import xyz.velmelix.memo.feature.account.SignInLinks
import xyz.velmelix.memo.feature.account.presentation.AccountUiState
import xyz.velmelix.memo.feature.account.ui.AccountActions
import xyz.velmelix.memo.feature.adding.ExternalDataChanges
import xyz.velmelix.memo.feature.adding.IncomingText
import xyz.velmelix.memo.feature.settings.labelRes
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.action_undo
import xyz.velmelix.memo.resources.pace_advice_switched
import xyz.velmelix.memo.resources.reminder_channel_name
import xyz.velmelix.memo.resources.reminder_notification_body
import xyz.velmelix.memo.resources.reminder_notification_title
import xyz.velmelix.memo.resources.reminder_return
import xyz.velmelix.memo.resources.return_new_back
import xyz.velmelix.memo.resources.return_reviews_left
import xyz.velmelix.memo.resources.return_spread_done
import xyz.velmelix.memo.resources.set_default_name
import xyz.velmelix.memo.resources.status_paste_added
import xyz.velmelix.memo.resources.status_set_activated
import xyz.velmelix.memo.sync.LocalChanges
import xyz.velmelix.memo.training.data.SyncedSettings
import xyz.velmelix.memo.training.learning.returning.ReturnRules

/**
 * Local edits are debounced with this delay. Each new revision restarts the effect and cancels the
 * pending wait, so three edits two seconds apart upload once, about five seconds after the last
 * edit.
 */
private const val LOCAL_CHANGES_SYNC_DELAY_MILLIS = 5_000L

/**
 * Sync wiring: creates the account model, starts it and pushes local
 * changes, keeps the live connection open while in front and reacts to
 * remote changes.
 */
@Composable
internal fun AppSyncEffects(state: AppState) {
    LaunchedEffect(Unit) {
        // The account model is built once, and loadAccount runs on Dispatchers.Default rather than
        // on the main thread.
        if (state.account != null) return@LaunchedEffect
        state.account = withContext(Dispatchers.Default) { loadAccountModel(state) }
    }
    val account = state.account
    // Keyed by the sync block too, so a lifted block syncs right away.
    val updateBlocked = state.updates.blocksSync
    // Reruns when the model first appears and whenever the update block changes. start() is called
    // on every run, while syncNow is skipped as long as an update blocks sync.
    LaunchedEffect(account, updateBlocked) {
        account?.start()
        if (!updateBlocked) {
            account?.syncNow()
        }
    }

    // An explicit sync request pushes right away.
    LaunchedEffect(state.syncRequests) {
        // A count of zero means no request has been made, and each increment reruns this effect.
        if (state.syncRequests > 0) {
            state.account?.syncNow()
        }
    }

    // A local change queues an upload a few seconds out, so several edits
    // in a row upload once. Nothing is queued during training.
    val localChanges by LocalChanges.revision.collectAsState()
    val onTraining = state.screen.isTraining
    LaunchedEffect(localChanges, onTraining) {
        // A zero revision is skipped. While onTraining is true, no upload is queued; leaving
        // training reruns the effect and queues one.
        if (localChanges == 0L || onTraining) return@LaunchedEffect
        delay(LOCAL_CHANGES_SYNC_DELAY_MILLIS)
        // The account is read from state after the delay, not captured before it.
        state.account?.syncNow()
    }

    // While the app is in front, signed in, not training and not blocked
    // by an update, keep the live connection open.
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // Both STARTED and RESUMED count as foreground.
    val foreground = lifecycleState.isAtLeast(Lifecycle.State.STARTED)
    val signedIn = account?.state is AccountUiState.Ready
    LaunchedEffect(account, signedIn, foreground, onTraining, updateBlocked) {
        // A change to any of the five keys cancels this effect's coroutine, and with it anything
        // stayLive runs in it. Backgrounding, signing out, training or an update block therefore
        // ends the live connection.
        if (signedIn && foreground && !onTraining && !updateBlocked) account?.stayLive()
    }
    // One update check each time the app comes to the front.
    LaunchedEffect(foreground) {
        // The effect also reruns on going to the background, but it only checks for updates on the
        // change to foreground.
        if (foreground) state.updates.refresh()
    }

    // A remote change arrived: reload the sets.
    LaunchedEffect(state.syncedDataRevision) {
        // Only positive revisions reload, so the first composition does not.
        if (state.syncedDataRevision > 0) state.reloadSets()
    }

    // A setting synced from another device: bump the settings keys so
    // the values are read again.
    val settingsChanged by SyncedSettings.revision.collectAsState()
    LaunchedEffect(settingsChanged) {
        if (settingsChanged > 0L) {
            // Both counters are bumped, so readers keyed on either one read their values again.
            state.settingsRevision++
            state.settingsResetKey++
        }
    }

    // A captured sign-in link, once the account model exists and is signed
    // out: open settings and complete the sign-in.
    val pendingLink = SignInLinks.pending
    LaunchedEffect(pendingLink, account) {
        val model = account ?: return@LaunchedEffect
        // The pending link is read again at run time. A model that is not signed out leaves the
        // link pending, so it can be handled on a later run.
        if (SignInLinks.pending == null || model.state !is AccountUiState.SignedOut) return@LaunchedEffect
        // take() can still return null if the link was consumed after the check above.
        val link = SignInLinks.take() ?: return@LaunchedEffect
        state.screen = AppScreen.SETTINGS
        // take() changes this effect's key, which cancels the effect: the sign-in runs on the
        // app's scope so it outlives that.
        state.scope.launch { model.openLink(link) }
    }
}

/**
 * The actions are rebuilt only when the account model changes. Every lambda captures that model,
 * so before it loads they all do nothing. changeEmail and recoveryKey call the model directly; the
 * other actions launch on state.scope.
 */
@Composable
internal fun rememberAccountActions(state: AppState): AccountActions {
    val account = state.account
    return remember(account) {
        val scope = state.scope
        AccountActions(
            sendCode = { email -> scope.launch { sendCodeAction(account, email) } },
            submitCode = { code -> scope.launch { submitCodeAction(account, code) } },
            changeEmail = { account?.changeEmail() },
            // start() asks the server again while the key check is pending or has failed.
            retryKeyCheck = { scope.launch { startAccountAction(account) } },
            confirmKeySaved = { scope.launch { confirmKeySavedAction(account) } },
            enterRecoveryKey = { text -> scope.launch { enterRecoveryKeyAction(account, text) } },
            syncNow = { scope.launch { syncNowAction(account) } },
            recoveryKey = { account?.recoveryKey() },
            signOut = { scope.launch { signOutAccount(account) } },
            deleteAccount = { scope.launch { deleteAccountAction(account) } },

        )
    }
}

/**
 * Every message source has its own effect. showSnackbar suspends until the snackbar is dismissed
 * or its action is tapped, and SnackbarHostState shows one snackbar at a time, so other calls wait
 * their turn. An undo runs only on ActionPerformed.
 */
@Composable
internal fun AppSnackbarEffects(state: AppState) {
    val snackbarHostState = state.snackbarHostState
    val setsModel = state.setsModel
    LaunchedEffect(setsModel.state.message) {
        val message = setsModel.state.message ?: return@LaunchedEffect
        // Without an action label the snackbar has no action, so the result cannot be
        // ActionPerformed.
        val result =
            snackbarHostState.showSnackbar(
                message = message.text.resolve(),
                actionLabel = if (message.undoable) uiText(Res.string.action_undo).resolve() else null,
                duration = SnackbarDuration.Short,
            )
        // Acknowledged only after the snackbar closes: clearing the message, this effect's key,
        // while it shows would cancel the snackbar and its undo.
        setsModel.messageShown()
        if (result == SnackbarResult.ActionPerformed) setsModel.undo()
    }
    LaunchedEffect(state.setSwitch) {
        val switch = state.setSwitch ?: return@LaunchedEffect
        // A set without a title is named with the default set name string.
        val name = switch.title ?: getString(Res.string.set_default_name)
        val message = getString(Res.string.status_set_activated, name)
        val result =
            snackbarHostState.showSnackbar(
                message = message,
                actionLabel = uiText(Res.string.action_undo).resolve(),
                duration = SnackbarDuration.Short,
            )
        // Undo goes back to the previous set unless it is active already.
        if (result == SnackbarResult.ActionPerformed && state.activeSetId != switch.previousSetId) {
            state.selectSet(switch.previousSetId)
        }
        // The switch is cleared only after the snackbar closes. If a newer switch arrives while it
        // is showing, this run is cancelled and the new run clears that switch instead.
        state.setSwitch = null
    }
    // After a paste: confirm what it did by count and offer an undo of the
    // whole import.
    LaunchedEffect(state.pastedBatch) {
        val pasted = state.pastedBatch ?: return@LaunchedEffect
        // The message gets two numbers, the added count and the inbox size, for example 3 and 5.
        val message =
            getString(
                Res.string.status_paste_added,
                pasted.batch.addedCount,
                pasted.batch.inbox.size,
            )
        val result =
            snackbarHostState.showSnackbar(
                message = message,
                actionLabel = uiText(Res.string.action_undo).resolve(),
                duration = SnackbarDuration.Short,
            )
        // The undo receives the whole pasted record, so it covers the entire import and not just
        // its last item.
        if (result == SnackbarResult.ActionPerformed) state.undoPastedList(pasted)
        state.pastedBatch = null
    }
    // After a return-mode answer: a result line plus an undo.
    LaunchedEffect(state.returnUndo) {
        val undo = state.returnUndo ?: return@LaunchedEffect
        // For Spread, the size of previous both selects the plural form and fills it in: a size of
        // 4 gives the form for 4 with 4 in it, and that text then goes into return_spread_done.
        // Ended uses a fixed string.
        val message =
            when (undo) {
                is ReturnUndo.Spread ->
                    getString(
                        Res.string.return_spread_done,
                        getPluralString(Res.plurals.return_reviews_left, undo.previous.size, undo.previous.size),
                    )

                is ReturnUndo.Ended -> getString(Res.string.return_new_back)
            }
        val result =
            snackbarHostState.showSnackbar(
                message = message,
                actionLabel = uiText(Res.string.action_undo).resolve(),
                duration = SnackbarDuration.Short,
            )
        if (result == SnackbarResult.ActionPerformed) state.undoReturn(undo)
        state.returnUndo = null
    }
    // A pace switch shows an undoable notice naming the new pace.
    LaunchedEffect(state.paceSwitch) {
        val notice = state.paceSwitch ?: return@LaunchedEffect
        // The target pace is first turned into its label string, which is then placed into the
        // notice.
        val message =
            getString(
                Res.string.pace_advice_switched,
                getString(notice.to.labelRes),
            )
        val result =
            snackbarHostState.showSnackbar(
                message = message,
                actionLabel = uiText(Res.string.action_undo).resolve(),
                duration = SnackbarDuration.Short,
            )
        if (result == SnackbarResult.ActionPerformed) state.undoPaceSwitch(notice)
        state.paceSwitch = null
    }
    // A plain status line, without an action.
    LaunchedEffect(state.statusMessage) {
        val message = state.statusMessage ?: return@LaunchedEffect
        // This status line has no action and uses the default duration. It is not cleared here, so
        // the same value does not show again until statusMessage changes.
        snackbarHostState.showSnackbar(message = message.resolve())
    }

    val flashcards = state.flashcards
    LaunchedEffect(flashcards.state.message) {
        val message = flashcards.state.message ?: return@LaunchedEffect
        // canUndo is read once, when the snackbar is built, and decides whether the undo action is
        // offered.
        val result =
            snackbarHostState.showSnackbar(
                message = message.text.resolve(),
                actionLabel = if (flashcards.state.canUndo) uiText(Res.string.action_undo).resolve() else null,
                duration = SnackbarDuration.Short,
            )
        if (result == SnackbarResult.ActionPerformed) flashcards.undoLast()
    }
    val training = state.training
    LaunchedEffect(training.state.message) {
        val message = training.state.message ?: return@LaunchedEffect
        // Tapping undo here calls undoExclusion, which undoes the last exclusion.
        val result =
            snackbarHostState.showSnackbar(
                message = message.resolve(),
                actionLabel = if (training.state.canUndo) uiText(Res.string.action_undo).resolve() else null,
                duration = SnackbarDuration.Short,
            )
        if (result == SnackbarResult.ActionPerformed) training.undoExclusion()
    }
}

/**
 * Effects that react to data from outside the composition: a launch naming a set, a change to the
 * stored data, and shared text.
 */
@Composable
internal fun AppDataEffects(
    state: AppState,
    openSetId: String,
) {
    // A launch that names a set opens the quick-add sheet on it.
    LaunchedEffect(openSetId) { state.quickAdd.open(openSetId) }

    // Data changed outside the app: reload the sets.
    LaunchedEffect(ExternalDataChanges.revision) {
        // Only positive revisions reload.
        if (ExternalDataChanges.revision > 0) state.reloadSets()
    }

    // Text shared to the app: take it and hand it over, unless the app is
    // busy with an import.
    val busy = state.busyForIncomingText
    LaunchedEffect(IncomingText.pending, busy) {
        IncomingText.pending ?: return@LaunchedEffect
        // While the app is busy the text stays pending; the effect reruns once busy clears.
        if (busy) return@LaunchedEffect
        // take() can return null if another reader got the text first.
        val text = IncomingText.take() ?: return@LaunchedEffect
        state.takeIncomingText(text)
    }

}

/**
 * Reapplies the OS reminder schedule whenever the schedule, the UI language or the sync request
 * count changes.
 */
@Composable
internal fun AppReminderEffects(state: AppState) {
    // Keep the OS reminder schedule in sync with the schedule and the UI
    // language, whose texts the reminders show.
    LaunchedEffect(state.reminderSchedule, state.appLanguage, state.syncRequests) {
        // The texts are fetched fresh on every run, so the reminders show the current language.
        // breakFromMillis is worked out from the time of the last answer.
        state.reminderScheduler.apply(
            state.reminderSchedule,
            ReminderTexts(
                title = getString(Res.string.reminder_notification_title),
                body = getString(Res.string.reminder_notification_body),
                channelName = getString(Res.string.reminder_channel_name),
                returnTitle = getString(Res.string.reminder_return),
                returnFromMillis = ReturnRules
.breakFromMillis(state.learning.lastAnswerMillis()),
            ),
        )
    }
}
