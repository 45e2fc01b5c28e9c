/*
 * Wraps another SyncStore so every file is encrypted through the given SyncCrypto. put stores a
 * version byte, a fresh random nonce and the sealed bytes. get checks the length and version,
 * splits off that header and opens the rest. The path is bound in as associated data, so content
 * copied to another path fails to open. list and delete pass straight through, so paths stay
 * unencrypted.
 */
package xyz.velmelix.memo.sync

class EncryptedSyncStore(
    private val inner: SyncStore,
    private val key: SyncKey,
    private val crypto: SyncCrypto
) : SyncStore {
    override suspend fun list(prefix: String): List<String> = inner.list(prefix)

    override suspend fun get(path: String): ByteArray? {
        val stored = inner.get(path) ?: return null
        // The shortest valid file is 1 + 12 + 16 = 29 bytes, the sealed form of empty content.
        if (stored.size < HEADER_SIZE + TAG_SIZE) {
            throw SyncDecryptionException("Sync file is too short: $path")
        }
        if (stored[0] != FORMAT_VERSION) {
            throw SyncDecryptionException("Unknown sync file encryption ${stored[0]}: $path")
        }
        val nonce = stored.copyOfRange(1, HEADER_SIZE)
        val sealed = stored.copyOfRange(HEADER_SIZE, stored.size)
        return crypto.open(key.bytes, nonce, sealed, path.encodeToByteArray())
    }

    override suspend fun put(path: String, bytes: ByteArray) {
        val nonce = crypto.randomBytes(NONCE_SIZE)
        val sealed = crypto.seal(key.bytes, nonce, bytes, path.encodeToByteArray())
        inner.put(path, byteArrayOf(FORMAT_VERSION) + nonce + sealed)
    }

    override suspend fun delete(path: String) {
        inner.delete(path)
    }

    private companion object {
        const val FORMAT_VERSION: Byte = 1
        const val NONCE_SIZE = 12
        const val HEADER_SIZE = 1 + NONCE_SIZE
        const val TAG_SIZE = 16
    }
}
