/*
 * Forwards a deletion request to the account model and suspends until it returns.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.feature.account.presentation.AccountModel

/** No-op when [account] is null. */
internal suspend fun deleteAccountAction(account: AccountModel?) {
    account?.deleteAccount()
}
