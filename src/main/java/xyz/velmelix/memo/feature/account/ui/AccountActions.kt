package xyz.velmelix.memo.feature.account.ui

// The user-driven callbacks the Account UI fires, grouped into a single value.
data class AccountActions(
    // Fire-and-forget actions.
    val sendCode: (String) -> Unit = {},
    val submitCode: (String) -> Unit = {},
    val changeEmail: () -> Unit = {},
    val retryKeyCheck: () -> Unit = {},
    val confirmKeySaved: () -> Unit = {},
    val enterRecoveryKey: (String) -> Unit = {},
    val syncNow: () -> Unit = {},
    // The recovery key on demand, or null when there is none.
    val recoveryKey: () -> String? = { null },
    val signOut: () -> Unit = {},
    val deleteAccount: () -> Unit = {},
)
