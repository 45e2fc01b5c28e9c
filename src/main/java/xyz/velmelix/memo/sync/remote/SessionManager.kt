/*
 * Keeps one session in memory and mirrors every change to the store through replace. Sign-in
 * results pass through remember, while accessToken and tokenRejected hand out tokens and call
 * refreshLocked when a new one is needed. All reads and writes of the session happen under one
 * lock. The only exception is the logout call in signOut, which runs after the lock is released.
 */
package xyz.velmelix.memo.sync.remote

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the signed-in session: obtains it through [signInWithCode] or [signInWithLink], hands out a
 * valid access token on [accessToken] (refreshing first when the current one is near expiry), and
 * refreshes once more when the server rejects the current token.
 *
 * Refreshing replaces the stored refresh token, so concurrent refreshes would race on it; the
 * [Mutex] serialises them.
 */
public class SessionManager(
  private val api: AprenzoApi,
  private val store: SessionStore,
  private val deviceName: String?,
  private val clock: () -> Long,
) : AuthProvider {

  /**
   * Kotlin's Mutex is not reentrant, so refreshLocked and replace must only be called from code
   * already inside withLock, never wrapped in another lock.
   */
  private val mutex = Mutex()
  /**
   * Read from the store once at construction; afterwards the store is only written.
   */
  private var session: Session? = store.load()

  public val isSignedIn: Boolean
    get() = session != null

  /** The signed-in user's id, or null when signed out. */
  public val userId: String?
    get() = session?.userId

  /**
   * Asks the server to start an e-mail sign-in for [email]; [language] is passed along with it.
   */
  public suspend fun startEmailLogin(email: String, language: String): StartLoginResult =
    api.startEmailLogin(email.trim(), language)

  /**
   * Redeems the [code] typed for [email] and keeps the resulting session, or reports why not.
   */
  public suspend fun signInWithCode(email: String, code: String): VerifyResult {
    // Keeps only digits, so "123 456" is sent as "123456".
    return remember(api.verifyCode(email.trim(), code.filter(Char::isDigit), deviceName))
  }

  /** Redeems a deep-link [token] and keeps the resulting session, or reports why not. */
  public suspend fun signInWithLink(token: String): VerifyResult {
    return remember(api.verifyLinkToken(token, deviceName))
  }

  private suspend fun remember(result: VerifyResult): VerifyResult {
    if (result is VerifyResult.SignedIn) {
      mutex.withLock { replace(result.tokens.toSession()) }
    }
    return result
  }

  override suspend fun accessToken(): String? =
    mutex.withLock {
      val current = session ?: return null
      // Refreshes once less than a minute remains: with expiry at 100_000 and clock at 50_000,
      // 40_000 is not greater than 50_000, so it refreshes.
      if (current.accessExpiresAt - REFRESH_MARGIN_MILLIS > clock()) current.accessToken else refreshLocked(current)
    }

  override suspend fun tokenRejected(rejected: String): String? =
    mutex.withLock {
      val current = session ?: return null
      // Another caller may already have refreshed; don't rotate the refresh token a second time.
      if (current.accessToken != rejected) current.accessToken else refreshLocked(current)
    }

  /** Forgets the session on this device and tells the server to drop the refresh token. */
  public suspend fun signOut() {
    val old = mutex.withLock {
      val old = session
      replace(null)
      old
    } ?: return
    // Local state is already cleared, so a failed logout call is swallowed and never undoes the
    // sign-out.
    runCatching { api.logout(old.refreshToken) }
  }

  /**
   * Asks the server to delete the signed-in account, then forgets the session on this device.
   */
  public suspend fun deleteAccount() {
    // May refresh first; a refused refresh also ends here with the exception.
    val token = accessToken() ?: throw NotSignedInException()
    api.deleteAccount(token)
    // If deleteAccount throws, this is skipped and the session stays.
    mutex.withLock { replace(null) }
  }

  /**
   * Rotates the refresh token. `null` means the server refused it, so the session is over and the
   * state is cleared.
   */
  private suspend fun refreshLocked(current: Session): String? {
    // Runs with the lock held, so other token callers wait for this network call.
    val tokens = api.refresh(current.refreshToken)
    if (tokens == null) {
      replace(null)
      return null
    }
    replace(tokens.toSession())
    return tokens.accessToken
  }

  private fun replace(next: Session?) {
    session = next
    store.save(next)
  }

  /**
   * Expiry is counted from now: 3600 seconds at clock 1_000 gives 3_601_000.
   */
  private fun Tokens.toSession() =
    Session(
      userId = userId,
      sessionId = sessionId,
      accessToken = accessToken,
      accessExpiresAt = clock() + expiresInSeconds * 1000,
      refreshToken = refreshToken,
    )

  private companion object {
    const val REFRESH_MARGIN_MILLIS = 60_000L
  }
}
