/*
 * The account part of the settings screen (under the settings' own account title): one view per
 * AccountUiState. Signed out it asks for the address, then for the mailed code with a resend
 * countdown; then the key check (with retry on failure), a new recovery key to confirm, or the
 * recovery-key entry; and once ready the last sync, sync now, the key on demand, sign out and a
 * confirmed delete. While sync is paused for an update the paused text and the update button lead.
 */
package xyz.velmelix.memo.feature.account.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import xyz.velmelix.memo.feature.account.presentation.AccountError
import xyz.velmelix.memo.feature.account.presentation.AccountUiState
import xyz.velmelix.memo.feature.account.presentation.LastSync
import xyz.velmelix.memo.feature.account.presentation.lastSync
import xyz.velmelix.memo.resources.Res
import xyz.velmelix.memo.resources.account_change_email
import xyz.velmelix.memo.resources.account_check_failed
import xyz.velmelix.memo.resources.account_checking
import xyz.velmelix.memo.resources.account_code_label
import xyz.velmelix.memo.resources.account_code_sent
import xyz.velmelix.memo.resources.account_delete
import xyz.velmelix.memo.resources.account_delete_body
import xyz.velmelix.memo.resources.account_delete_title
import xyz.velmelix.memo.resources.account_email_label
import xyz.velmelix.memo.resources.account_enter_key_text
import xyz.velmelix.memo.resources.account_error_bad_email
import xyz.velmelix.memo.resources.account_error_link_expired
import xyz.velmelix.memo.resources.account_error_mail_failed
import xyz.velmelix.memo.resources.account_error_network
import xyz.velmelix.memo.resources.account_error_not_a_key
import xyz.velmelix.memo.resources.account_error_rate_limited
import xyz.velmelix.memo.resources.account_error_too_many_attempts
import xyz.velmelix.memo.resources.account_error_too_soon
import xyz.velmelix.memo.resources.account_error_wrong_code
import xyz.velmelix.memo.resources.account_error_wrong_key
import xyz.velmelix.memo.resources.account_hide_key
import xyz.velmelix.memo.resources.account_intro
import xyz.velmelix.memo.resources.account_key_label
import xyz.velmelix.memo.resources.account_key_saved
import xyz.velmelix.memo.resources.account_last_sync_date
import xyz.velmelix.memo.resources.account_last_sync_hours
import xyz.velmelix.memo.resources.account_last_sync_minutes
import xyz.velmelix.memo.resources.account_last_sync_never
import xyz.velmelix.memo.resources.account_last_sync_now
import xyz.velmelix.memo.resources.account_link_sent
import xyz.velmelix.memo.resources.account_new_key_text
import xyz.velmelix.memo.resources.account_resend
import xyz.velmelix.memo.resources.account_resend_in
import xyz.velmelix.memo.resources.account_retry
import xyz.velmelix.memo.resources.account_send_code
import xyz.velmelix.memo.resources.account_show_key
import xyz.velmelix.memo.resources.account_sign_in
import xyz.velmelix.memo.resources.account_sign_out
import xyz.velmelix.memo.resources.account_sync_now
import xyz.velmelix.memo.resources.account_syncing
import xyz.velmelix.memo.resources.account_use_key
import xyz.velmelix.memo.resources.action_cancel
import xyz.velmelix.memo.resources.action_delete
import xyz.velmelix.memo.resources.update_action

/**
 * The account and sync section. [state] is null while the account model is still loading (or
 * when this platform has none); [pausedText] is shown with an update button while sync is paused.
 */
@Composable
fun AccountSection(
    state: AccountUiState?,
    actions: AccountActions,
    currentTimeMillis: () -> Long,
    modifier: Modifier = Modifier,
    pausedText: String? = null,
    onUpdate: () -> Unit = {},
) {
    // The step composables below emit their children straight into this Column, with no layout of
    // their own. Their texts, fields and rows therefore take this 12 dp spacing too.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The paused text and the update button come before the state's view, so they still show
        // when state is null.
        if (pausedText != null) {
            Text(pausedText, color = MaterialTheme.colorScheme.error)
            Button(onClick = onUpdate) { Text(stringResource(Res.string.update_action)) }
        }
        when (state) {
            null -> Unit
            is AccountUiState.SignedOut ->
                if (state.codeSentTo == null) EmailStep(state, actions) else CodeStep(state, actions, currentTimeMillis)
            is AccountUiState.CheckingKey -> if (state.failed) {
                // A failed key check shows the error and a retry button. Otherwise only the
                // progress text shows, with no action.
                Text(stringResource(Res.string.account_check_failed), color = MaterialTheme.colorScheme.error)
                Button(onClick = actions.retryKeyCheck) { Text(stringResource(Res.string.account_retry)) }
            } else {
                Text(stringResource(Res.string.account_checking))
            }
            is AccountUiState.NewKey -> {
                // In this state the only action offered is confirming that the key was saved.
                Text(stringResource(Res.string.account_new_key_text))
                KeyText(state.recoveryText)
                Button(onClick = actions.confirmKeySaved) { Text(stringResource(Res.string.account_key_saved)) }
            }
            is AccountUiState.NeedsKey -> KeyStep(state, actions)
            is AccountUiState.Ready -> ReadyStep(state, actions, currentTimeMillis)
        }
    }
}

/**
 * The typed address lives only in this remember. Once codeSentTo is set and CodeStep replaces this
 * step, the text is dropped.
 */
@Composable
private fun EmailStep(state: AccountUiState.SignedOut, actions: AccountActions) {
    var email by remember { mutableStateOf("") }
    Text(stringResource(Res.string.account_intro))
    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        label = { Text(stringResource(Res.string.account_email_label)) },
        singleLine = true,
        enabled = !state.busy,
        modifier = Modifier.fillMaxWidth(),
    )
    ErrorText(state.error, state.retryAfterSeconds)
    // Only a blank address is blocked here. Surrounding spaces are passed to sendCode as typed,
    // and a bad address comes back as the BAD_EMAIL error.
    Button(onClick = { actions.sendCode(email) }, enabled = !state.busy && email.isNotBlank()) {
        Text(stringResource(Res.string.account_send_code))
    }
}

@Composable
private fun CodeStep(state: AccountUiState.SignedOut, actions: AccountActions, currentTimeMillis: () -> Long) {
    // Keyed on codeSentTo, so a code typed for one address is cleared when the code goes to
    // another address.
    var code by remember(state.codeSentTo) { mutableStateOf("") }
    // Ticks once a second until the resend time has passed.
    var now by remember { mutableLongStateOf(currentTimeMillis()) }
    // The effect restarts whenever resendAt changes, for example after a resend. It refreshes now
    // at once, then ticks each second and stops as soon as now reaches resendAt.
    LaunchedEffect(state.resendAt) {
        now = currentTimeMillis()
        while (now < state.resendAt) {
            delay(1_000)
            now = currentTimeMillis()
        }
    }
    // This rounds up to whole seconds. With resendAt = now + 30_000 it gives 30_999 / 1_000 = 30.
    // With 1 ms left it gives 1. Once the time has passed, the integer division gives 0 or a
    // negative number, and that enables resend.
    val waitSeconds = ((state.resendAt - now + 999) / 1_000).toInt()
    // This branch is reached only when codeSentTo is non-null; orEmpty just satisfies the nullable
    // type.
    Text(stringResource(Res.string.account_code_sent, state.codeSentTo.orEmpty()))
    if (state.linkSent) Text(stringResource(Res.string.account_link_sent))
    OutlinedTextField(
        value = code,
        onValueChange = { code = it },
        label = { Text(stringResource(Res.string.account_code_label)) },
        singleLine = true,
        enabled = !state.busy,
        modifier = Modifier.fillMaxWidth(),
    )
    ErrorText(state.error, state.retryAfterSeconds)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { actions.submitCode(code) }, enabled = !state.busy && code.isNotBlank()) {
            Text(stringResource(Res.string.account_sign_in))
        }
        // Resend calls sendCode again with the same address and stays disabled until the countdown
        // ends.
        OutlinedButton(onClick = { actions.sendCode(state.codeSentTo.orEmpty()) }, enabled = !state.busy && waitSeconds <= 0) {
            Text(
                if (waitSeconds > 0) stringResource(Res.string.account_resend_in, waitSeconds)
                else stringResource(Res.string.account_resend),
            )
        }
        // Change email is blocked only while busy. It is not held back by the resend countdown.
        TextButton(onClick = actions.changeEmail, enabled = !state.busy) {
            Text(stringResource(Res.string.account_change_email))
        }
    }
}

@Composable
private fun KeyStep(state: AccountUiState.NeedsKey, actions: AccountActions) {
    // Not keyed, so the typed key stays while KeyStep remains composed, including after a
    // WRONG_KEY error.
    var key by remember { mutableStateOf("") }
    Text(stringResource(Res.string.account_enter_key_text))
    // Without singleLine, a pasted key that has line breaks is kept as it was pasted.
    OutlinedTextField(
        value = key,
        onValueChange = { key = it },
        label = { Text(stringResource(Res.string.account_key_label)) },
        enabled = !state.busy,
        modifier = Modifier.fillMaxWidth(),
    )
    // The seconds argument is used only by the TOO_SOON text, so 0 is passed here.
    ErrorText(state.error, 0)
    Button(onClick = { actions.enterRecoveryKey(key) }, enabled = !state.busy && key.isNotBlank()) {
        Text(stringResource(Res.string.account_use_key))
    }
}

@Composable
private fun ReadyStep(state: AccountUiState.Ready, actions: AccountActions, currentTimeMillis: () -> Long) {
    // Both flags are local to this step: a shown key and an open delete dialog reset once
    // ReadyStep leaves composition.
    var shownKey by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // While syncing, the syncing text replaces the last-sync line. Otherwise lastSync sorts the
    // time since the last sync into a case; an older sync shows as year-MM-DD, with month 3 and
    // day 7 padded to 03-07.
    Text(
        if (state.syncing) stringResource(Res.string.account_syncing)
        else when (val last = lastSync(state.lastSyncAt, currentTimeMillis())) {
            LastSync.Never -> stringResource(Res.string.account_last_sync_never)
            LastSync.JustNow -> stringResource(Res.string.account_last_sync_now)
            is LastSync.MinutesAgo -> stringResource(Res.string.account_last_sync_minutes, last.minutes)
            is LastSync.HoursAgo -> stringResource(Res.string.account_last_sync_hours, last.hours)
            is LastSync.OnDate -> stringResource(
                Res.string.account_last_sync_date,
                "${last.date.year}-${last.date.month.toString().padStart(2, '0')}-${last.date.day.toString().padStart(2, '0')}",
            )
        },
    )
    // As in KeyStep, 0 is passed because only TOO_SOON would read the seconds.
    ErrorText(state.error, 0)
    // recoveryKey() runs once per click to show the key, and its result is held in shownKey. It is
    // not read again on recomposition.
    shownKey?.let { KeyText(it) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sync now is disabled while a sync runs, so one click cannot start a second sync.
        Button(onClick = actions.syncNow, enabled = !state.syncing) { Text(stringResource(Res.string.account_sync_now)) }
        // The same button toggles: when hidden it fetches and shows the key, and when shown it
        // hides it.
        OutlinedButton(onClick = { shownKey = if (shownKey == null) actions.recoveryKey() else null }) {
            Text(stringResource(if (shownKey == null) Res.string.account_show_key else Res.string.account_hide_key))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sign out acts at once, whereas delete goes through the confirmation dialog below.
        TextButton(onClick = actions.signOut) { Text(stringResource(Res.string.account_sign_out)) }
        TextButton(onClick = { confirmDelete = true }) {
            Text(stringResource(Res.string.account_delete), color = MaterialTheme.colorScheme.error)
        }
    }
    // Confirming closes the dialog before it calls deleteAccount. Cancel, or dismissing outside
    // the dialog, only closes it.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(Res.string.account_delete_title)) },
            text = { Text(stringResource(Res.string.account_delete_body)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; actions.deleteAccount() }) {
                    Text(stringResource(Res.string.action_delete), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(Res.string.action_cancel)) }
            },
        )
    }
}

@Composable
private fun KeyText(key: String) = SelectionContainer {
    // Inside SelectionContainer the key can be selected and copied. The monospace font keeps the
    // characters of the key distinct.
    Text(key, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun ErrorText(error: AccountError?, retryAfterSeconds: Int) {
    // With no error the composable returns without drawing anything. The when has no else branch,
    // so a new AccountError value will not compile until it is mapped here.
    val text = when (error ?: return) {
        AccountError.BAD_EMAIL -> stringResource(Res.string.account_error_bad_email)
        // This is the only message that takes the retry seconds.
        AccountError.TOO_SOON -> stringResource(Res.string.account_error_too_soon, retryAfterSeconds)
        AccountError.RATE_LIMITED -> stringResource(Res.string.account_error_rate_limited)
        AccountError.MAIL_FAILED -> stringResource(Res.string.account_error_mail_failed)
        AccountError.WRONG_CODE -> stringResource(Res.string.account_error_wrong_code)
        AccountError.TOO_MANY_ATTEMPTS -> stringResource(Res.string.account_error_too_many_attempts)
        AccountError.LINK_EXPIRED -> stringResource(Res.string.account_error_link_expired)
        AccountError.NOT_A_KEY -> stringResource(Res.string.account_error_not_a_key)
        AccountError.WRONG_KEY -> stringResource(Res.string.account_error_wrong_key)
        AccountError.NETWORK -> stringResource(Res.string.account_error_network)
    }
    // Every mapped error is drawn in the scheme's error color.
    Text(text, color = MaterialTheme.colorScheme.error)
}
