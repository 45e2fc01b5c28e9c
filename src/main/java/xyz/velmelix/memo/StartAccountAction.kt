/*
 * Starts the account model, doing nothing when no model exists yet.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.feature.account.presentation.AccountModel

internal suspend fun startAccountAction(account: AccountModel?) {
    account?.start()
}
