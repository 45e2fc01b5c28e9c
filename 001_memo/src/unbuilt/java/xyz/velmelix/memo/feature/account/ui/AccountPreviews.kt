/*
 * Compose previews render the account section in its main states: email entry, a rejected sign-in
 * code, a new recovery key, a device that needs its recovery key, a synced account, and an account
 * this device can't open. Every preview goes through SectionPreview, which wraps AccountSection in
 * padding and gives it the fixed NOW clock, so time-based output is the same on every render. Each
 * preview supplies only the AccountActions callbacks it names and leaves the rest at their
 * defaults.
 */
package xyz.velmelix.memo.feature.account.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import xyz.velmelix.memo.core.locale.AppLanguage
import xyz.velmelix.memo.core.ui.preview.MemoPreview
import xyz.velmelix.memo.feature.account.presentation.AccountUiState

/**
 * Fixed clock value used both as the state's nowMillis and as the currentTimeMillis lambda, so the
 * two agree.
 */
private const val NOW = 1_762_800_000_000L

/**
 * Goes into the code field of the dark needs-key preview, so the entry field renders with a long
 * value.
 */
private const val KEY = "7K2QF-0M9XA-PZ4RT-8HC1V-WQ6NE-3JD5S-B7YKG-2MF0X-RT9AC-5VH8P-Q1ZW4"

@Preview(name = "Account · email", widthDp = 390)
@Composable
fun AccountEmailPreview() = MemoPreview {
    // Only the email is set, and every other field keeps its AccountUiState default.
    SectionPreview(AccountUiState(email = "reader@mail.example"))
}

@Preview(name = "Account · code, wrong (EN)", widthDp = 390)
@Composable
fun AccountCodePreview() = MemoPreview(language = AppLanguage.ENGLISH) {
    // With codeSentTo set and codeStatus Failed(InvalidCode), the section shows the code step
    // after a rejected code.
    SectionPreview(
        AccountUiState(
            email = "reader@mail.example",
            codeSentTo = "reader@mail.example",
            code = "123456",
            codeStatus = AuthStatus.Failed(AuthError.InvalidCode),
        ),
    )
}

@Preview(name = "Account · new recovery key", widthDp = 390)
@Composable
fun AccountNewKeyPreview() = MemoPreview {
    // A default state is paired with only the generate and regenerate callbacks.
    SectionPreview(
        state = AccountUiState(),
        actions = AccountActions(onGenerate = {}, onRegenerate = {}),
    )
}

@Preview(name = "Account · enter recovery key · dark", widthDp = 390)
@Composable
fun AccountNeedsKeyPreview() = MemoPreview(dark = true) {
    SectionPreview(
        state = AccountUiState(
            account = AccountSnapshot(
                account = Account(id = "acct-1", email = "reader@mail.example", generation = 2),
                deviceKeyState = DeviceKeyState.NeedsRecoveryKey,
            ),
            code = KEY,
            nowMillis = NOW,
        ),
        actions = AccountActions(onUseRecoveryKey = {}),
    )
}

@Preview(name = "Account · sync on (EN)", widthDp = 390)
@Composable
fun AccountReadyPreview() = MemoPreview(language = AppLanguage.ENGLISH) {
    SectionPreview(
        state = AccountUiState(
            account = AccountSnapshot(
                account = Account(id = "acct-1", email = "reader@mail.example", generation = 1),
                deviceKeyState = DeviceKeyState.Ready,
            ),
            nowMillis = NOW,
        ),
        actions = AccountActions(onRegenerate = {}, onSignOut = {}),
    )
}

@Preview(name = "Account · not on this device", widthDp = 390)
@Composable
fun AccountUnavailablePreview() = MemoPreview {
    // Account exists but this device can’t open it.
    SectionPreview(
        state = AccountUiState(
            account = AccountSnapshot(
                account = Account(id = "acct-1", email = "reader@mail.example", generation = 3),
                deviceKeyState = DeviceKeyState.Unavailable,
            ),
            nowMillis = NOW,
        ),
        actions = AccountActions(onRegenerate = {}),
    )
}

@Composable
private fun SectionPreview(
    state: AccountUiState,
    actions: AccountActions = AccountActions(),
) = Column(modifier = Modifier.padding(16.dp)) {
    // The lambda returns NOW on every call, so the section never reads the real clock.
    AccountSection(
        state = state,
        actions = actions,
        currentTimeMillis = { NOW },
    )
}
