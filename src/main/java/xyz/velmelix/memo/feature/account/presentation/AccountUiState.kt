package xyz.velmelix.memo.feature.account.presentation

import androidx.compose.runtime.Immutable

/** What the account surfaces render. */
@Immutable
sealed interface AccountUiState {
    /** Checking the key; [failed] once the check did not succeed. */
    data class CheckingKey(val failed: Boolean = false) : AccountUiState

    /** Signed out: the email field, then a verification form or "link sent". */
    data class SignedOut(
        /** The address the code was sent to. */
        val codeSentTo: String? = null,
        val resendAt: Long = 0,
        val linkSent: Boolean = false,
        /** Disables the buttons and shows progress. */
        val busy: Boolean = false,
        val error: AccountError? = null,
        /** Seconds until a retry is allowed. */
        val retryAfterSeconds: Int = 0,
    ) : AccountUiState

    /** Signed in: asking for the recovery key. */
    data class NeedsKey(val busy: Boolean = false, val error: AccountError? = null) : AccountUiState

    /** A new key to show to the user. */
    data class NewKey(val recoveryText: String) : AccountUiState

    /** Signed in and ready. */
    data class Ready(
        val lastSyncAt: Long? = null,
        val syncing: Boolean = false,
        val error: AccountError? = null,
    ) : AccountUiState
}
