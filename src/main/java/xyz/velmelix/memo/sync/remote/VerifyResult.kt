/*
 * Sealed outcomes of verifying a login; only SignedIn carries session Tokens and whether the
 * account is new.
 */
package xyz.velmelix.memo.sync.remote

/** Outcome of verifying a login. */
sealed interface VerifyResult {
    data class SignedIn(val tokens: Tokens, val newAccount: Boolean) : VerifyResult
    data object WrongCode : VerifyResult
    data object TooManyAttempts : VerifyResult
    data object LinkExpired : VerifyResult
}
