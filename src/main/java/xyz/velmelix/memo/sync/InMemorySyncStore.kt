/*
 * Keeps sync files in memory. Writers take the mutex and swap in a modified copy; readers use the
 * current snapshot without locking. LinkedHashMap keeps first-put order for list and paths, and
 * replacing a path keeps its place.
 */
package xyz.velmelix.memo.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InMemorySyncStore : SyncStore {
    // Volatile reference + copy-on-write: readers on other threads never see
    // a map that is being modified.
    private val lock = Mutex()

    @Volatile
    private var files: Map<String, ByteArray> = emptyMap()

    val paths: List<String> get() = files.keys.toList()

    override suspend fun list(prefix: String): List<String> = files.keys.filter { it.startsWith(prefix) }

    override suspend fun get(path: String): ByteArray? = files[path]

    override suspend fun put(path: String, bytes: ByteArray) {
        lock.withLock { files = LinkedHashMap(files).also { it[path] = bytes } }
    }

    override suspend fun delete(path: String) {
        lock.withLock { files = LinkedHashMap(files).also { it.remove(path) } }
    }
}
