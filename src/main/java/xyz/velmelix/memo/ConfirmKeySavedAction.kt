/*
 * Reports the key-saved confirmation to the account model; skipped when it is null.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.feature.account.presentation.AccountModel

internal suspend fun confirmKeySavedAction(account: AccountModel?) {
    account?.confirmKeySaved()
}
