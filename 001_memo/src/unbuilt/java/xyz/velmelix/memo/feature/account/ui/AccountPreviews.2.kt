/*
 * Compose previews, each rendering SectionPreview with one AccountUiState variant and fixed sample
 * values, and in one case AccountActions, so each state of the sync section can be inspected in
 * the IDE.
 */
package xyz.velmelix.memo.feature.account.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import xyz.velmelix.memo.feature.account.presentation.AccountError
import xyz.velmelix.memo.feature.account.presentation.AccountUiState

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
        emailField = "ann@example.com",
        1_762_800_042_000,
        error = AccountError.WRONG_CODE,
    ),
)

@Preview(showBackground = true)
@Composable private fun NewKeyPreview() = SectionPreview(
    state = AccountUiState.NewKey(
        key = "7K2QF-0M9XA-PZ4RT-8HC1V-WQ6NE-3JD5S-B7YKG-2MF0X-RT9AC-5VH8P-Q1ZW4",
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
 * remember keeps one loadKey lambda across recompositions, and that lambda returns the same sample
 * key that NewKeyPreview shows.
 */
@Preview(showBackground = true)
@Composable private fun ReadyWithActionsPreview() = SectionPreview(
    state = AccountUiState.Ready(lastPushedAt = 1_762_799_700_000),
    actions = AccountActions(
        loadKey = remember { { "7K2QF-0M9XA-PZ4RT-8HC1V-WQ6NE-3JD5S-B7YKG-2MF0X-RT9AC-5VH8P-Q1ZW4" } },
    ),
)

// Section with no state at all.
@Preview(showBackground = true)
@Composable private fun DefaultSectionPreview() = SectionPreview(state = null)
