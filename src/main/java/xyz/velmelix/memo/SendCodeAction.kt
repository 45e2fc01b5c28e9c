/*
 * Asks the account model to send a code to the given email.
 */
package xyz.velmelix.memo

import xyz.velmelix.memo.feature.account.presentation.AccountModel

internal suspend fun sendCodeAction(account: AccountModel?, email: String) {
    account?.sendCode(email)
}
