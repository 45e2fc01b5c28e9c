/*
 * Builds the account model once the platform provides sync crypto and a secret store and storage
 * provides a user-scoped local store. It then layers a shared HTTP client, an API wrapper, a
 * session manager that stores its state in the secret store, and an HTTP sync store that calls the
 * API through those sessions. The live channel reuses the same client and sessions, so server push
 * and HTTP calls share one login. The local store is captured in lambdas, which lets the model
 * build a sync engine for any remote store and reset local data for a new account.
 */
package xyz.velmelix.memo.feature.account

import xyz.velmelix.memo.platform
import xyz.velmelix.memo.feature.account.domain.SyncKeys
import xyz.velmelix.memo.feature.account.presentation.AccountModel
import xyz.velmelix.memo.feature.update.domain.SyncPauseReason
import xyz.velmelix.memo.sync.SyncEngine
import xyz.velmelix.memo.sync.SecretStore
import xyz.velmelix.memo.sync.SyncLocalStore
import xyz.velmelix.memo.sync.platformSecretStore
import xyz.velmelix.memo.sync.platformSyncCrypto
import xyz.velmelix.memo.sync.remote.AprenzoApi
import xyz.velmelix.memo.sync.remote.HttpSyncStore
import xyz.velmelix.memo.sync.remote.SecretSessionStore
import xyz.velmelix.memo.sync.remote.SessionManager
import xyz.velmelix.memo.sync.remote.WebSocketLiveChannel
import xyz.velmelix.memo.sync.remote.aprenzoHttpClient
import xyz.velmelix.memo.sync.remote.syncApiUrl
import xyz.velmelix.memo.training.data.MemoStorage

/**
 * Wires the account and cloud-sync system up on [MemoStorage].
 *
 * Returns null when the platform has no sync crypto or secret store, or when [MemoStorage] has no
 * user-scoped [SyncLocalStore] - hosts treat that as "account feature off".
 */
fun createAccountModel(
    clock: () -> Long,
    language: () -> String,
    onDataChanged: () -> Unit,
    /** Whether a sync may read or write right now. */
    syncAllowed: () -> Boolean = { true },
    /** Fired when a sync pauses, with the reason. */
    onSyncPaused: (SyncPauseReason) -> Unit = {},
    /** The sync API, also reached for the live socket. */
    baseUrl: String = syncApiUrl(),
    /** This device's secrets and data; a test gives another data folder's. */
    secretStore: SecretStore? = platformSecretStore(),
    localStore: SyncLocalStore? = MemoStorage.syncLocal,
): AccountModel? {
    // Without sync crypto or a secret store there is no account feature.
    val crypto = platformSyncCrypto() ?: return null
    // The checks run in order, and the first missing piece returns null before any client or
    // session is created.
    val secrets = secretStore ?: return null
    // No user-scoped local store -> no account feature at all.
    val local = localStore ?: return null

    // One client serves both the API wrapper and the live channel below.
    val client = aprenzoHttpClient()
    val api = AprenzoApi(client, baseUrl)
    // Session state goes through the same secret store that the sync keys use.
    val sessions = SessionManager(
        api = api,
        store = SecretSessionStore(secrets),
        deviceName = platform.deviceName,
        clock = clock,
    )
    // This remote store reaches the API only through the session manager.
    val http = HttpSyncStore(api, sessions)

    return AccountModel(
        sessions = sessions,
        remote = http,
        keys = SyncKeys(secrets, crypto),
        secrets = secrets,
        crypto = crypto,
        engine = { store -> SyncEngine(local, store) },
        resetSync = { local.resetForNewAccount() },
        language = language,
        clock = clock,
        onDataChanged = onDataChanged,
        // Live channel for server push to this device.
        live = WebSocketLiveChannel(client, baseUrl, sessions, local.deviceId),
        syncAllowed = syncAllowed,
        onSyncPaused = onSyncPaused,
    )
}
