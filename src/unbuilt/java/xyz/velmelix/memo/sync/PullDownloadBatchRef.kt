/*
 * Wraps a SyncEngine as a suspending function object whose invoke forwards each batch file to
 * downloadBatch.
 */
package xyz.velmelix.memo.sync

// Bound function reference to [SyncEngine.downloadBatch] handed to the parallel fetch machinery.
internal class PullDownloadBatchRef(private val receiver: SyncEngine) : suspend (SyncEngine.BatchFile) -> SyncEngine.Download? {
    override suspend fun invoke(p0: SyncEngine.BatchFile): SyncEngine.Download? = receiver.downloadBatch(p0)
}
