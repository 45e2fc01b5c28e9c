/*
 * Path-addressed byte storage for sync. Every operation suspends, so callers need a coroutine.
 */
package xyz.velmelix.memo.sync

/** File storage that sync reads from and writes to, addressed by path. */
interface SyncStore {
    suspend fun list(prefix: String): List<String>

    suspend fun get(path: String): ByteArray?

    suspend fun put(path: String, bytes: ByteArray)

    suspend fun delete(path: String)
}
