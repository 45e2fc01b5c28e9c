/*
 * Drives the account screen through signing in by mailed code or link, settling the account's
 * encryption key, and syncing, with an optional live connection that starts syncs. Each public
 * action reads the current AccountUiState, returns early unless it is the expected variant, then
 * writes a new state that Compose observes. Server calls go through attempt or attemptSignedIn,
 * which turn failures into null; attemptSignedIn also forgets the account on a refused token, so
 * callers recheck state after awaiting. A sign-in leads through checkKey to NeedsKey or NewKey,
 * and both end in Ready and a first syncNow. syncNow and stayLive share syncAgain and
 * syncProgress.
 */
package xyz.velmelix.memo.feature.account.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import xyz.velmelix.memo.core.log.AppLog
import xyz.velmelix.memo.feature.account.domain.SyncKeys
import xyz.velmelix.memo.feature.update.domain.SyncPauseReason
import xyz.velmelix.memo.sync.EncryptedSyncStore
import xyz.velmelix.memo.sync.LiveChannel
import xyz.velmelix.memo.sync.SecretStore
import xyz.velmelix.memo.sync.SyncCrypto
import xyz.velmelix.memo.sync.SyncEngine
import xyz.velmelix.memo.sync.SyncProgress
import xyz.velmelix.memo.sync.SyncStore
import xyz.velmelix.memo.sync.liveRetryDelayMillis
import xyz.velmelix.memo.sync.remote.NotSignedInException
import xyz.velmelix.memo.sync.remote.SessionManager
import xyz.velmelix.memo.sync.remote.StartLoginResult
import xyz.velmelix.memo.sync.remote.UpdateRequiredException
import xyz.velmelix.memo.sync.remote.VerifyResult

/** Holds the parts of sync a signed-in person manages (signing in, the recovery
 *  key, syncing) — none of the sync machinery itself. */
class AccountModel(
    private val sessions: SessionManager,
    private val remote: SyncStore,
    private val keys: SyncKeys,
    private val secrets: SecretStore,
    private val crypto: SyncCrypto,
    private val engine: (SyncStore) -> SyncEngine,
    private val resetSync: () -> Unit,
    private val language: () -> String,
    private val clock: () -> Long,
    private val onDataChanged: () -> Unit,
    private val live: LiveChannel? = null,
    private val liveRetryDelay: (Int) -> Long = ::liveRetryDelayMillis,
    /** Can sync run at all right now? */
    private val syncAllowed: () -> Boolean = { true },
    /** Told when syncing has to pause, with the reason. */
    private val onSyncPaused: (SyncPauseReason) -> Unit = {},
) {
    private companion object {
        /**
         * Key in the secret store for the last successful sync time, stored as the clock's
         * milliseconds in decimal text and cleared by forgetAccount.
         */
        const val LAST_SYNC = "last_sync_at"
        const val SYNC_TAG = "Sync"
        const val LIVE_TAG = "Live"

        /** A live connection that lasted at least this long counts as working. */
        const val LIVE_STABLE_MILLIS = 30_000L
    }

    // Worked out once at construction from stored data only, with no server call; start then
    // finishes the CheckingKey case.
    var state: AccountUiState by mutableStateOf(initialState())
        private set

    /** How far the current sync has come — `null` when no sync is running.
     *  Separate from [state] because progress changes many times a second. */
    var syncProgress: SyncProgress? by mutableStateOf(null)
        private set

    /** A sync-now press that arrived while a sync was already running — run
     *  once more when the running one finishes. Not part of [state]: nothing
     *  renders it. */
    private var syncAgain = false

    // The order of the branches matters: the sign-in check comes first, so a saved key without a
    // token still gives SignedOut. Ready gets a null lastSyncAt when the stored value is missing
    // or is not a number.
    private fun initialState(): AccountUiState = when {
        // No token yet.
        !sessions.isSignedIn -> AccountUiState.SignedOut()
        // Signed in and we already hold the key — skip the server check.
        keys.saved() != null -> AccountUiState.Ready(secrets.get(LAST_SYNC)?.toLongOrNull())
        // Signed in but no key in this session. We must ask the server once
        // whether the key was already made (on another device) or not.
        else -> AccountUiState.CheckingKey()
    }

    /** Run once at start. If launched while still checking (signed in, no key
     *  in this session), ask the server now. */
    suspend fun start() {
        if (state is AccountUiState.CheckingKey) checkKey()
    }

    /** Mail a code to [email]. */
    suspend fun sendCode(email: String) {
        // Only the email screen reacts; in any other state the call does nothing.
        val before = state as? AccountUiState.SignedOut ?: return
        state = before.copy(busy = true, error = null)
        // A null result means the call threw. For Sent, the resend time is absolute:
        // resendInSeconds 60 at clock 1_000_000 gives resendAt 1_060_000. Every failure branch
        // keeps the typed form and sets sending back to false.
        state = when (val result = attempt { sessions.startEmailLogin(email, language()) }) {
            null -> before.copy(busy = false, error = AccountError.NETWORK)
            StartLoginResult.BadEmail -> before.copy(busy = false, error = AccountError.BAD_EMAIL)
            // The code was not sent, so only saying so is honest. The address
            // typed is kept so there is something to correct.
            StartLoginResult.MailFailed -> before.copy(busy = false, error = AccountError.MAIL_FAILED)
            is StartLoginResult.TooSoon ->
                before.copy(busy = false, error = AccountError.TOO_SOON, retryAfterSeconds = result.retryAfterSeconds)
            is StartLoginResult.RateLimited ->
                before.copy(busy = false, error = AccountError.RATE_LIMITED, retryAfterSeconds = result.retryAfterSeconds)
            is StartLoginResult.Sent ->
                AccountUiState.SignedOut(
                    codeSentTo = email.trim(),
                    // The server's wait, counted from now.
                    resendAt = clock() + result.resendInSeconds * 1_000L,
                    linkSent = result.withLink,
                )
        }
    }

    /** Go back from the code box to asking for an address. */
    fun changeEmail() {
        // Replaces the state with a fresh SignedOut, dropping codeSentTo, any error and the resend
        // time.
        if (state is AccountUiState.SignedOut) state = AccountUiState.SignedOut()
    }

    /** Sign in with [code] typed from the mail. */
    suspend fun submitCode(code: String) {
        val before = state as? AccountUiState.SignedOut ?: return
        // Without a code sent there is no address to verify against, so the call is ignored.
        val email = before.codeSentTo ?: return
        state = before.copy(busy = true, error = null)
        // Passing the state from before sending lets a failure restore the form with sending
        // false.
        finishSignIn(before, attempt { sessions.signInWithCode(email, code) })
    }

    /** The app was opened from the link in the mail. */
    suspend fun openLink(token: String) {
        val before = state as? AccountUiState.SignedOut ?: return
        state = before.copy(busy = true, error = null)
        // Same ending as the code path; only the server call differs.
        finishSignIn(before, attempt { sessions.signInWithLink(token) })
    }

    // Each failure becomes an error on the saved form. SignedIn returns into checkKey, which sets
    // the state itself, so nothing is assigned here.
    private suspend fun finishSignIn(before: AccountUiState.SignedOut, result: VerifyResult?) {
        state = when (result) {
            null -> before.copy(busy = false, error = AccountError.NETWORK)
            VerifyResult.WrongCode -> before.copy(busy = false, error = AccountError.WRONG_CODE)
            VerifyResult.TooManyAttempts -> before.copy(busy = false, error = AccountError.TOO_MANY_ATTEMPTS)
            VerifyResult.LinkExpired -> before.copy(busy = false, error = AccountError.LINK_EXPIRED)
            is VerifyResult.SignedIn -> return checkKey()
        }
    }

    // Ask the server whether the account already has a key and act on the
    // answer. A failed check is shown, not read as "this account has no key"
    // (which would mint a new one).
    private suspend fun checkKey() {
        // Shows the checking spinner before the network call and clears any earlier failed flag.
        state = AccountUiState.CheckingKey()
        // If the token is refused, attemptSignedIn has already signed out; keyCheckFailed then
        // leaves that SignedOut in place.
        val has = attemptSignedIn { keys.accountHasKey(remote) }
        if (has == null) return keyCheckFailed()
        // true means the key was made elsewhere, so the person must type its recovery text.
        if (has) {
            state = AccountUiState.NeedsKey()
            return
        }
        // false means no key exists yet: one is created and its recovery text is shown to be
        // written down. A failed creation also ends in the failed check.
        val made = attemptSignedIn { keys.create(remote) }
            ?: return keyCheckFailed()
        state = AccountUiState.NewKey(made.toRecoveryText())
    }

    private fun keyCheckFailed() {
        // Only while still waiting on the question — a concurrent sign-out
        // must not come back to life showing an error.
        if (state is AccountUiState.CheckingKey) state = AccountUiState.CheckingKey(failed = true)
    }

    // Ready must be set before syncNow, which returns at once in any other state.
    suspend fun confirmKeySaved() {
        if (state !is AccountUiState.NewKey) return
        state = AccountUiState.Ready()
        syncNow()
    }

    suspend fun enterRecoveryKey(text: String) {
        val before = state as? AccountUiState.NeedsKey ?: return
        // busy shows progress; the earlier error is cleared while the restore runs.
        state = before.copy(busy = true, error = null)
        when (val result = attemptSignedIn { keys.restore(text, remote) }) {
            // Only while still on the recovery box: a refused token has signed
            // out meanwhile.
            null -> if (state is AccountUiState.NeedsKey) {
                state = before.copy(busy = false, error = AccountError.NETWORK)
            }
            // A refused text keeps the person on the recovery box with the matching error.
            SyncKeys.RestoreResult.NotAKey -> state = before.copy(busy = false, error = AccountError.NOT_A_KEY)
            SyncKeys.RestoreResult.WrongKey -> state = before.copy(busy = false, error = AccountError.WRONG_KEY)
            is SyncKeys.RestoreResult.Restored -> {
                // Ready first, so the following syncNow runs.
                state = AccountUiState.Ready()
                syncNow()
            }
        }
    }

    /** Recovery text to show the person, or null if no key in this session. */
    fun recoveryKey(): String? = keys.saved()?.toRecoveryText()

    // Runs the engine over an encrypted view of remote, looping once more whenever a press arrived
    // during a run, and keeps state, progress and the stored timestamp in step.
    suspend fun syncNow() {
        val before = state as? AccountUiState.Ready ?: return
        // When sync is not allowed the call returns without touching the state.
        if (!syncAllowed()) return
        // One sync at a time: a request while one runs is remembered and run
        // once more when it finishes.
        if (before.syncing) return run { syncAgain = true }

        val key = keys.saved()
            // No key in this session: ask the server about it.
            ?: return checkKey()
        // syncing true marks the run in progress; later calls see it and only set syncAgain.
        state = before.copy(syncing = true, error = null)
        try {
            // Cleared before the first lap so that only presses made during this run count.
            syncAgain = false
            // The progress callback republishes each step; the result is null on failure or
            // sign-out.
            var current = attemptSignedIn {
                engine(EncryptedSyncStore(remote, key, crypto)).sync { syncProgress = it }
            }
            while (true) {
                syncProgress = null
                if (current == null) {
                    // This attempt failed, or the server signed us out. Stop the
                    // spinner and show the error if still ready.
                    (state as? AccountUiState.Ready)?.let {
                        // No network error when sync is no longer allowed.
                        state = it.copy(
                            syncing = false,
                            error = if (syncAllowed()) AccountError.NETWORK else null,
                        )
                    }
                    // The log text depends on whether the state is still Ready: anything else
                    // means attemptSignedIn forgot the account.
                    return AppLog.w(SYNC_TAG, if (state is AccountUiState.Ready) "sync failed (network or server)" else "sync: signed out by the server")
                }
                AppLog.i(SYNC_TAG, "sync done: pulled ${current.pulled}, pushed ${current.pushed}${if (syncAgain) ", once more" else ""}")
                // Another device writes a newer sync format than this app reads.
                if (current.needsUpdate) {
                    AppLog.w(SYNC_TAG, "another device writes a newer sync format: update needed")
                    onSyncPaused(SyncPauseReason.NEWER_DATA)
                }
                // The time is both saved and put in the state, so initialState can show it after a
                // restart.
                if (state !is AccountUiState.Ready) return
                val now = clock()
                secrets.put(LAST_SYNC, now.toString())
                // The last lap clears the spinner; a lap still to come keeps it on.
                state = AccountUiState.Ready(lastSyncAt = now, syncing = syncAgain)
                // Only data that arrived needs the lists redrawn — uploading does
                // not change what is on screen.
                if (current.pulled > 0) onDataChanged()

                // Stops when no press is pending, the account left Ready, or sync was paused.
                // Example: a press during lap one makes lap two with the spinner on; no press
                // during lap two turns it off, and the run returns here.
                if (!syncAgain || state !is AccountUiState.Ready || !syncAllowed()) return
                syncAgain = false
                // Each lap builds a new engine over a new encrypted store.
                current = attemptSignedIn {
                    engine(EncryptedSyncStore(remote, key, crypto)).sync { syncProgress = it }
                }
            }
        } finally {
            // An abandoned sync must not leave the spinner running (nor a new
            // one queued behind a run that is no longer starting).
            syncProgress = null
            (state as? AccountUiState.Ready)?.let {
                // finally also runs on normal returns, where syncing is already false; it matters
                // when the sync was cancelled or threw.
                if (it.syncing) state = it.copy(syncing = false)
            }
            syncAgain = false
        }
    }

    /** Keep the live connection open while the account is ready and sync is
     *  allowed; the connection opening and each push trigger a sync. Between
     *  connections it waits [liveRetryDelay] for the current failure count. */
    suspend fun stayLive() {
        // Without a live channel the call returns at once.
        val transport = live ?: return
        // Counts connections in a row that failed or did not hold long enough.
        var failures = 0
        while (state is AccountUiState.Ready && syncAllowed()) {
            // Set when the connection opens; tells a connection that held from
            // one that failed early.
            var connectedAt: Long? = null
            try {
                // The loop treats the end of listen, normal or thrown, as the end of one
                // connection; both callbacks go through syncNow, so a push during a sync only
                // queues one more lap.
                transport.listen(onOpen = {
                    connectedAt = clock()
                    syncNow()
                }) { syncNow() }
            // Cancellation must pass through: it stops this loop.
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Log the kind of exception, since the message alone says little.
                AppLog.w(LIVE_TAG, "live connection failed: ${e::class.simpleName}: ${e.message.orEmpty().take(120)}")
            }
            // A connection that held for LIVE_STABLE_MILLIS resets the count.
            failures = if (connectedAt?.let { clock() - it }?.let { it >= LIVE_STABLE_MILLIS } == true) 0 else failures + 1
            // Rechecked after each connection so that a sign-out or pause ends the loop without
            // waiting.
            if (state !is AccountUiState.Ready || !syncAllowed()) break
            // Example: a connection that opened and dropped after 10 s raises failures from 0 to
            // 1; one that held 45 s sets it to 0; one that never opened also counts as a failure.
            val wait = liveRetryDelay(failures)
            // The wait is logged in seconds, so 2500 ms reads as 2.5 s.
            AppLog.d(LIVE_TAG, "reconnecting in ${wait / 1000.0} s${if (failures > 0) " (failed ${failures}× in a row)" else ""}")
            delay(wait)
        }
    }

    /** Sign out and forget the account on this device. */
    suspend fun signOut() {
        sessions.signOut()
        // The local wipe runs only after sessions.signOut returns.
        forgetAccount()
    }

    /** Delete the account on the server; true when that worked. */
    suspend fun deleteAccount(): Boolean {
        // null covers any failure; with a refused token, attemptSignedIn has already forgotten the
        // account, but this still returns false.
        if (attemptSignedIn { sessions.deleteAccount() } == null) return false
        forgetAccount()
        return true
    }

    /** Clear the key and the sync timestamp, wipe this device's sync state and
     *  show "enter your email" again. */
    private fun forgetAccount() {
        // Once the state becomes SignedOut, a running syncNow or stayLive sees it is no longer
        // Ready and stops.
        keys.forget()
        secrets.put(LAST_SYNC, null)
        resetSync()
        state = AccountUiState.SignedOut()
    }

    // Runs a server call; any failure except cancellation becomes null.
    private suspend fun <T> attempt(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so without this rethrow the catch below
        // would turn a cancelled coroutine into a null result.
        throw e
    } catch (e: Exception) {
        null
    }

    // For calls the account is behind: a token the server no longer honours is
    // a sign-out, not a failure to report.
    private suspend fun <T> attemptSignedIn(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: NotSignedInException) {
        // The dead tokens go too, so the next start doesn't check the key with them.
        // forgetAccount sets SignedOut, which callers check after getting null.
        sessions.signOut()
        forgetAccount()
        null
    } catch (e: UpdateRequiredException) {
        // This build is too old for the server. Never a sign-out — the account
        // is fine: pause sync and say so.
        AppLog.w(SYNC_TAG, "the server refuses sync to this build (min ${e.minBuild ?: "?"}): update needed")
        // Reported as a pause and then returned as null like any failure; syncNow shows no network
        // error once syncAllowed turns false.
        onSyncPaused(SyncPauseReason.OLD_APP)
        null
    } catch (e: Exception) {
        null
    }
}
