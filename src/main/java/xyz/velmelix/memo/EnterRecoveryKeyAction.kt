/*
 * Passes the recovery-key text unchanged to the account model, if present.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.feature.account.presentation.AccountModel

internal suspend fun enterRecoveryKeyAction(account: AccountModel?, text: String) {
    account?.enterRecoveryKey(text)
}
