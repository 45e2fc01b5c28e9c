/*
 * Connects app state to the analytics tracker and shows the dialog that asks for usage-stats
 * consent. The AppState extensions change consent, open the update link and record the return mode
 * once. AppAnalyticsEffects draws nothing: it watches lifecycle, screen, training, update and
 * account state and turns their changes into events on state.analytics. Its remembered values
 * (awayAt, runningSince, shown, wasSignedOut) last only while it stays in composition. Flushes run
 * on Dispatchers.Default, and UsageStatsQuestion feeds its answer back through changeUsageStats.
 */
package xyz.velmelix.memo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.core.reminders.ReminderOpens
import xyz.velmelix.memo.core.telemetry.analytics.AnalyticsEvent
import xyz.velmelix.memo.core.telemetry.analytics.AnalyticsSessionRules
import xyz.velmelix.memo.core.telemetry.analytics.SessionKind
import xyz.velmelix.memo.core.telemetry.analytics.UpdatePromptKind
import xyz.velmelix.memo.feature.account.presentation.AccountUiState
import xyz.velmelix.memo.feature.update.domain.SyncPauseReason
import xyz.velmelix.memo.feature.update.domain.UpdateStatus
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.usage_stats_decline
import xyz.velmelix.memo.resources.usage_stats_enable
import xyz.velmelix.memo.resources.usage_stats_question_body
import xyz.velmelix.memo.resources.usage_stats_question_fields
import xyz.velmelix.memo.resources.usage_stats_question_title
import xyz.velmelix.memo.resources.usage_stats_question_what
import xyz.velmelix.memo.training.learning.TrainingMode

/**
 * Turns usage stats on or off and hides the usage stats question.
 */
internal fun AppState.changeUsageStats(enabled: Boolean) {
    // The confirm button, the decline button and a dismissal all end here, so clearing
    // showUsageStatsQuestion is what removes the dialog on the next composition.
    analytics.setEnabled(enabled)
    usageStatsEnabled = enabled
    showUsageStatsQuestion = false
}

/** Track an update-prompt tap, then open the update URL. */
internal fun AppState.openUpdate(uriHandler: UriHandler) {
    // Nothing is tracked when the status is UpToDate, because promptKind then returns null, but
    // the update URL is opened in every case.
    promptKind(updates.status)?.let { analytics.track(AnalyticsEvent.UpdateClicked(it)) }
    uriHandler.openUri(updates.updateUrl)
}

/** Track that the return mode was shown, only once. */
internal fun AppState.trackReturnModeShown() {
    // returnModeTracked lives on AppState, so the event is sent at most once per AppState; the
    // flag is set before tracking.
    if (returnModeTracked) {
        return
    }
    returnModeTracked = true
    analytics.track(AnalyticsEvent.ReturnModeShown)
}

/**
 * UpToDate maps to null, meaning no prompt, and callers use that to skip tracking. The when has no
 * else branch, so each UpdateStatus case must be listed for it to compile.
 */
private fun promptKind(status: UpdateStatus): UpdatePromptKind? =
    when (status) {
        UpdateStatus.UpToDate -> null
        is UpdateStatus.Available -> UpdatePromptKind.AVAILABLE
        is UpdateStatus.SyncWillPause -> UpdatePromptKind.SYNC_WILL_PAUSE
        is UpdateStatus.SyncPaused -> UpdatePromptKind.SYNC_PAUSED
        is UpdateStatus.Stopped -> UpdatePromptKind.STOPPED
    }

/**
 * Any training mode not listed, including modes added later, is reported as DAILY.
 */
private fun TrainingMode.sessionKind(): SessionKind =
    when (this) {
        TrainingMode.PICK_ANSWER -> SessionKind.PICK
        TrainingMode.BUILD_SENTENCE -> SessionKind.BUILD
        TrainingMode.DICTATION -> SessionKind.DICTATION
        TrainingMode.FLASHCARDS -> SessionKind.FLASHCARDS
        TrainingMode.MATCH_PAIRS -> SessionKind.MATCH
        else -> SessionKind.DAILY
    }

/**
 * Wire analytics events: an app open on foreground after a 30-minute absence, a flush after
 * lifecycle changes and sync requests, reminder opens, finished sessions, update prompts and
 * the sign-in that enables sync.
 */
@Composable
internal fun AppAnalyticsEffects(state: AppState) {
    val analytics = state.analytics
    // Foreground tracks an app open on the first start or after 30 minutes away;
    // leaving records the time. Every change flushes the queued events.
    val owner = LocalLifecycleOwner.current
    val onScreen by owner.lifecycle.currentStateAsState()
    val foregrounded = onScreen.isAtLeast(Lifecycle.State.STARTED)
    // -1 stands for never having left, so the first foreground run always tracks AppOpen. Example:
    // left at t, back at t+1,799,999 gives no event, while t+1,800,000 tracks one.
    val awayAt = remember { mutableLongStateOf(-1L) }
    // Keyed on foregrounded, so this runs on first composition and again only when the state
    // crosses STARTED, not on every lifecycle change.
    LaunchedEffect(foregrounded) {
        val now = state.clock.nowMillis()
        if (foregrounded) {
            val lastAway = awayAt.longValue
            if (lastAway < 0L || now - lastAway >= AnalyticsSessionRules.APP_OPEN_GAP_MILLIS) {
                analytics.track(AnalyticsEvent.AppOpen)
            }
        } else {
            awayAt.longValue = now
        }
        // Each run ends with a flush off the main thread, whether or not an event was tracked.
        withContext(Dispatchers.Default) {
            analytics.flush()
        }
    }
    // The counter is the key: the first run at 0 does not flush, and each later change above 0
    // does.
    LaunchedEffect(state.syncRequests) {
        if (state.syncRequests > 0) {
            withContext(Dispatchers.Default) {
                analytics.flush()
            }
        }
    }
    // Each pending reminder open is tracked once.
    LaunchedEffect(ReminderOpens.pending) {
        // The count returned by take sets how many ReminderOpened events are tracked; the effect
        // reruns whenever pending changes.
        repeat(ReminderOpens.take()) {
            analytics.track(AnalyticsEvent.ReminderOpened)
        }
    }
    // Session duration, stopwatch-like: counted only while training is on screen.
    val onTraining = state.screen.isTraining
    // Holds the time the session was last seen unfinished on a training screen.
    val runningSince = remember { mutableLongStateOf(0L) }
    val sessionFinished = state.training.state.finished
    val flashcardsFinished = state.flashcards.state.finished
    val matchFinished = state.match.state.finished
    // Flashcards and match keep their own state, and every other training screen uses the shared
    // training model.
    val finished =
        when (state.screen) {
            AppScreen.FLASHCARDS -> flashcardsFinished
            AppScreen.MATCH -> matchFinished
            else -> sessionFinished
        }
    // Runs when training is entered or left and when finished flips. Leaving does nothing, so
    // runningSince keeps its last value.
    LaunchedEffect(onTraining, finished) {
        if (!onTraining) {
            return@LaunchedEffect
        }
        val now = state.clock.nowMillis()
        if (!finished) {
            // Remember when the unfinished session was last seen starting.
            runningSince.longValue = now
            return@LaunchedEffect
        }
        // Example: runningSince 1,000 and finish at 61,000 gives a duration of 60,000 ms.
        val includingAway = now - runningSince.longValue
        val finish =
            when (state.screen) {
                AppScreen.FLASHCARDS -> {
                    val flash = state.flashcards.state
                    AnalyticsEvent.SessionFinish(
                        SessionKind.FLASHCARDS,
                        flash.done,
                        includingAway,
                        ratioOf(flash.rememberedSwipes, flash.swipes),
                    )
                }
                AppScreen.MATCH -> {
                    val match = state.match.state
                    AnalyticsEvent.SessionFinish(
                        SessionKind.MATCH,
                        match.total,
                        includingAway,
                        ratioOf(match.firstTry, match.total),
                    )
                }
                else -> {
                    val model = state.training.state
                    // A session kind stored in analyticsSession takes precedence over the one
                    // derived from the training mode.
                    val kind = state.analyticsSession ?: model.training.sessionKind()
                    AnalyticsEvent.SessionFinish(kind, model.answered, includingAway, ratioOf(model.correct, model.answered))
                }
            }
        // Sessions without any cards are not tracked.
        if (finish.cards > 0) {
            analytics.track(finish)
        }
    }

    // Update events: each prompt kind is tracked once; a sync paused because the
    // app is too old is tracked as well.
    val updateStatus = state.updates.status
    val bannerVisible = state.updates.bannerVisible
    // Remembered here, so each prompt kind is tracked at most once while this composable stays in
    // composition.
    var shown by remember { mutableStateOf(emptySet<UpdatePromptKind>()) }
    LaunchedEffect(updateStatus, bannerVisible) {
        val kind = promptKind(updateStatus) ?: return@LaunchedEffect
        // An AVAILABLE prompt counts only while its banner is visible.
        if (kind == UpdatePromptKind.AVAILABLE && !state.updates.bannerVisible) {
            return@LaunchedEffect
        }
        if (kind in shown) {
            return@LaunchedEffect
        }
        shown = shown + kind
        analytics.track(AnalyticsEvent.UpdatePromptShown(kind))
        // Sent right after the prompt event, and only on the first SYNC_PAUSED prompt whose reason
        // is OLD_APP.
        if ((updateStatus as? UpdateStatus.SyncPaused)?.reason == SyncPauseReason.OLD_APP) {
            analytics.track(AnalyticsEvent.SyncBlockedOldVersion)
        }
    }

    // Sync participation: only a SignedOut -> Ready transition counts, so a run
    // that starts already signed in does not track it.
    val account = state.account
    val accountState = account?.state
    // Starts false, so reaching Ready without first seeing SignedOut tracks nothing.
    var wasSignedOut by remember { mutableStateOf(false) }
    val signedOut = accountState is AccountUiState.SignedOut
    val ready = accountState is AccountUiState.Ready
    // Keyed on the two flags, so the effect reruns only when entering or leaving SignedOut or
    // Ready. It reads the accountState captured in that composition.
    LaunchedEffect(signedOut, ready) {
        when (accountState) {
            is AccountUiState.SignedOut -> {
                wasSignedOut = true
            }

            is AccountUiState.Ready -> {
                // Reset so a later Ready without a new SignedOut does not track again.
                if (wasSignedOut) {
                    wasSignedOut = false
                    analytics.track(AnalyticsEvent.SyncEnabled)
                }
            }

            else -> Unit
        }
    }
}

/**
 * Returns null for a total of 0 or below, so empty sessions carry no ratio. Example: 3 of 4 gives
 * 0.75.
 */
private fun ratioOf(
    part: Int,
    total: Int,
): Double? = total.takeIf { it > 0 }?.let { part.toDouble() / it }

/**
 * Asks whether to share usage stats; not shown during training.
 */
@Composable
internal fun UsageStatsQuestion(state: AppState) {
    // Only hidden on training screens: showUsageStatsQuestion stays true, so the dialog appears
    // once training is left.
    if (!state.showUsageStatsQuestion || state.screen.isTraining) {
        return
    }
    // Dismissing by tapping outside or pressing back counts as declining.
    AlertDialog(
        onDismissRequest = { state.changeUsageStats(false) },
        confirmButton = {
            TextButton(onClick = { state.changeUsageStats(true) }) {
                Text(stringResource(Res.string.usage_stats_enable))
            }
        },
        dismissButton = {
            TextButton(onClick = { state.changeUsageStats(false) }) {
                Text(stringResource(Res.string.usage_stats_decline))
            }
        },
        title = { Text(stringResource(Res.string.usage_stats_question_title)) },
        text = {
            Column {
                Text(stringResource(Res.string.usage_stats_question_body))
                // Bold heading with 12 dp above it, separating the body from the list of shared
                // fields.
                Text(
                    stringResource(Res.string.usage_stats_question_what),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 12.dp),
                )
                Text(stringResource(Res.string.usage_stats_question_fields))
            }
        },
    )
}
