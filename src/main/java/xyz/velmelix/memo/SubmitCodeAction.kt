/*
 * Hands the entered code to the account model; nothing happens without one.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.feature.account.presentation.AccountModel

internal suspend fun submitCodeAction(account: AccountModel?, code: String) {
    account?.submitCode(code)
}
