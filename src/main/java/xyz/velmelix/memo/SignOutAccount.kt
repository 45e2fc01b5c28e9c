/*
 * Forwards sign-out to the given account, skipping the call when it is null.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.feature.account.presentation.AccountModel

/** Signs [account] out, or does nothing when there is none. */
internal suspend fun signOutAccount(account: AccountModel?) {
    account?.signOut()
}
