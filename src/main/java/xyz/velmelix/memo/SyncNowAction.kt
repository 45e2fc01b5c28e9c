/*
 * Requests an immediate sync from the account model when one is present.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.feature.account.presentation.AccountModel

internal suspend fun syncNowAction(account: AccountModel?) {
    account?.syncNow()
}
