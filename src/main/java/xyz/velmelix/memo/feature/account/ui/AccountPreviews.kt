/*
 * Compose previews render the account section in its main states: email entry, a rejected sign-in
 * code, a new recovery key, a device that needs its recovery key, a synced account, and a key check
 * that failed. Every preview goes through SectionPreview, which wraps AccountSection in
 * padding and gives it the fixed NOW clock, so time-based output is the same on every render. Each
 * preview supplies only the AccountActions callbacks it names and leaves the rest at their
 * defaults.
 */
package xyz.velmelix.memo.feature.account.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.ui.preview.MemoPreview
import xyz.velmelix.memo.core.ui.preview.PreviewSizes
import xyz.velmelix.memo.feature.account.presentation.AccountError
import xyz.velmelix.memo.feature.account.presentation.AccountUiState

/**
 * Fixed clock value used both in the states' times and as the currentTimeMillis lambda, so the
 * two agree.
 */
private const val NOW = 1_762_800_000_000L

/**
 * The sample recovery key the new-key and ready previews show.
 */
private const val KEY = "7K2QF-0M9XA-PZ4RT-8HC1V-WQ6NE-3JD5S-B7YKG-2MF0X-RT9AC-5VH8P-Q1ZW4"

@Preview(name = "Account · email", widthDp = PreviewSizes.PHONE_WIDTH)
@Composable
fun AccountEmailPreview() = MemoPreview {
    // Only the email is set, and every other field keeps its AccountUiState default.
    SectionPreview(AccountUiState.SignedOut())
}

@Preview(name = "Account · code, wrong (EN)", widthDp = PreviewSizes.PHONE_WIDTH)
@Composable
fun AccountCodePreview() = MemoPreview(language = AppLanguage.ENGLISH) {
    // With codeSentTo set and a WRONG_CODE error, the section shows the code step after a
    // rejected code.
    SectionPreview(
        AccountUiState.SignedOut(
            codeSentTo = "reader@mail.example",
            resendAt = NOW + 30_000,
            error = AccountError.WRONG_CODE,
        ),
    )
}

@Preview(name = "Account · new recovery key", widthDp = PreviewSizes.PHONE_WIDTH)
@Composable
fun AccountNewKeyPreview() = MemoPreview {
    // A new key is paired with only the confirm callback.
    SectionPreview(
        state = AccountUiState.NewKey(KEY),
        actions = AccountActions(confirmKeySaved = {}),
    )
}

@Preview(name = "Account · enter recovery key · dark", widthDp = PreviewSizes.PHONE_WIDTH)
@Composable
fun AccountNeedsKeyPreview() = MemoPreview(dark = true) {
    SectionPreview(
        state = AccountUiState.NeedsKey(),
        actions = AccountActions(enterRecoveryKey = {}),
    )
}

@Preview(name = "Account · sync on (EN)", widthDp = PreviewSizes.PHONE_WIDTH)
@Composable
fun AccountReadyPreview() = MemoPreview(language = AppLanguage.ENGLISH) {
    SectionPreview(
        state = AccountUiState.Ready(lastSyncAt = NOW - 300_000),
        actions = AccountActions(recoveryKey = { KEY }, signOut = {}),
    )
}

@Preview(name = "Account · not on this device", widthDp = PreviewSizes.PHONE_WIDTH)
@Composable
fun AccountUnavailablePreview() = MemoPreview {
    // Signed in, but the account's key couldn't be checked from this device.
    SectionPreview(
        state = AccountUiState.CheckingKey(failed = true),
        actions = AccountActions(retryKeyCheck = {}),
    )
}

/**
 * Each of the four sync-section states, composed from [SectionPreview].
 */

@Preview(showBackground = true)
@Composable private fun SignedOutPreview() = SectionPreview(
    state = AccountUiState.SignedOut(),
)

/**
 * The second argument is positional, so it binds to the second constructor parameter of SignedOut.
 */
@Preview(showBackground = true)
@Composable private fun SignedOutWithEmailPreview() = SectionPreview(
    state = AccountUiState.SignedOut(
        codeSentTo = "ann@example.com",
        1_762_800_042_000,
        error = AccountError.WRONG_CODE,
    ),
)

@Preview(showBackground = true)
@Composable private fun NewKeyPreview() = SectionPreview(
    state = AccountUiState.NewKey(
        recoveryText = KEY,
    ),
)

/**
 * Only the WRONG_KEY error is set here.
 */
@Preview(showBackground = true)
@Composable private fun NeedsKeyPreview() = SectionPreview(
    state = AccountUiState.NeedsKey(error = AccountError.WRONG_KEY),
)

/**
 * remember keeps one recoveryKey lambda across recompositions, and that lambda returns the same sample
 * key that NewKeyPreview shows.
 */
@Preview(showBackground = true)
@Composable private fun ReadyWithActionsPreview() = SectionPreview(
    state = AccountUiState.Ready(lastSyncAt = 1_762_799_700_000),
    actions = AccountActions(
        recoveryKey = remember { { KEY } },
    ),
)

// Section with no state at all.
@Preview(showBackground = true)
@Composable private fun DefaultSectionPreview() = SectionPreview(state = null)

@Composable
private fun SectionPreview(
    state: AccountUiState?,
    actions: AccountActions = AccountActions(),
) = Column(modifier = Modifier.padding(16.dp)) {
    // The lambda returns NOW on every call, so the section never reads the real clock.
    AccountSection(
        state = state,
        actions = actions,
        currentTimeMillis = { NOW },
    )
}
