/*
 * Sealed outcomes of starting a login, so an exhaustive when over them must handle every case,
 * each with its own wait data.
 */
package xyz.velmelix.memo.sync.remote

/** Outcome of starting a login. */
sealed interface StartLoginResult {
    /**
     * withLink is false unless the caller sets it.
     */
    data class Sent(val expiresInSeconds: Int, val resendInSeconds: Int, val withLink: Boolean = false) :
        StartLoginResult
    data class TooSoon(val retryAfterSeconds: Int) : StartLoginResult
    data class RateLimited(val retryAfterSeconds: Int) : StartLoginResult
    data object BadEmail : StartLoginResult
    data object MailFailed : StartLoginResult
}
