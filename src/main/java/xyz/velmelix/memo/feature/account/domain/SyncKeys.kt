/*
 * Keeps the sync key on this device as recovery text in a SecretStore. It creates a new key by
 * writing an encrypted canary to the remote store, and it saves a typed key only after that key
 * decrypts the canary back to the expected text. create and restore share the canary path and
 * plaintext, and saved() parses back whatever save() wrote.
 */
package xyz.velmelix.memo.feature.account.domain

import xyz.velmelix.memo.sync.EncryptedSyncStore
import xyz.velmelix.memo.sync.SecretStore
import xyz.velmelix.memo.sync.SyncCrypto
import xyz.velmelix.memo.sync.SyncDecryptionException
import xyz.velmelix.memo.sync.SyncKey
import xyz.velmelix.memo.sync.SyncStore

/**
 * The device side of the sync key lifecycle: where the key lives on this phone ([saved]) and the
 * recovery paths — creating one on an empty account, or restoring one from the account.
 *
 * A restored key's correctness is never taken on faith: before it is saved it must decrypt the
 * canary the account was stamped with.
 */
class SyncKeys(
    private val secrets: SecretStore,
    private val crypto: SyncCrypto,
) {
    /** The key on this device, if one was ever saved. */
    fun saved(): SyncKey? = secrets.get(SECRET)?.let(SyncKey::fromRecoveryText)

    /** Forgets the key on this device. The account and its events are untouched. */
    fun forget() = secrets.put(SECRET, null)

    /** Whether the account has been stamped with a key — someone already syncs there. */
    suspend fun accountHasKey(remote: SyncStore): Boolean = remote.list(CHECK_PATH).contains(CHECK_PATH)

    /**
     * Generate a key, and stamp the account with a canary it can only write by holding it.
     * Call [accountHasKey] first: stamping an account that already has one overwrites its canary.
     */
    suspend fun create(remote: SyncStore): SyncKey {
        val key = SyncKey.generate(crypto)
        // The canary is sealed with the new key, so later only this key can decrypt it.
        EncryptedSyncStore(remote, key, crypto).put(CHECK_PATH, CHECK_CONTENT.encodeToByteArray())
        // The key is saved only after the remote write returns, so a failed write leaves nothing
        // on the device.
        save(key)
        return key
    }

    /** The outcome of restoring a key onto this device. */
    sealed interface RestoreResult {
        data class Restored(val key: SyncKey) : RestoreResult

        /** [recoveryText] is not a recovery key at all. */
        data object NotAKey : RestoreResult

        /** It is a recovery key, but not the one this account was sealed with. */
        data object WrongKey : RestoreResult
    }

    /**
     * Validate [recoveryText] against [remote] and save it. Anything that cannot prove itself to
     * the account — nonsense, or a genuine key for somebody else's account — is never saved.
     */
    suspend fun restore(
        recoveryText: String,
        remote: SyncStore,
    ): RestoreResult {
        // Text that does not parse as a key is rejected before any remote access.
        val key = SyncKey.fromRecoveryText(recoveryText) ?: return RestoreResult.NotAKey
        val decrypted =
            try {
                EncryptedSyncStore(remote, key, crypto).get(CHECK_PATH)?.decodeToString()
            } catch (_: SyncDecryptionException) {
                // A wrong key fails decryption and maps to null, the same as a missing canary.
                null
            }
        // An unstamped account (null) and a mismatched plaintext both give WrongKey.
        if (decrypted != CHECK_CONTENT) return RestoreResult.WrongKey
        save(key)
        return RestoreResult.Restored(key)
    }

    /**
     * The key is stored as recovery text so that saved() can rebuild it with fromRecoveryText.
     */
    private fun save(key: SyncKey) = secrets.put(SECRET, key.toRecoveryText())

    private companion object {
        // Renaming this loses the keys already saved on existing devices.
        const val SECRET = "sync_key"

        /** Where the canary lives in the account, under the [EncryptedSyncStore] namespace. */
        const val CHECK_PATH = "keys/check"

        // Changing this makes every stamped account reject its own correct key as WrongKey.
        const val CHECK_CONTENT = "aprenzo-sync-key-check-v1"
    }
}
