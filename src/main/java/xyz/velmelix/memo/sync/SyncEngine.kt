/*
 * Keeps a local record store in step with other devices through a shared folder of per-device
 * change files and snapshots. A sync runs pull, then push, then compaction. Pull lists the folder,
 * picks snapshots that fill gaps in other devices' seq chains, and applies them. It then downloads
 * the pending change files in seq order through a bounded prefetch window, merging each record by
 * last-writer-wins. Push, pull and compaction share per-device cursors and the push seq in the
 * local meta store. Compaction also needs the listing left by the most recent pull, which it
 * clears once it has written a snapshot.
 */
package xyz.velmelix.memo.sync

import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.velmelix.memo.core.log.AppLog
import xyz.velmelix.memo.sync.model.SyncRecord
import xyz.velmelix.memo.training.appClock

/**
 * Syncs local records through a shared folder that holds per-device change files (`d/`)
 * and snapshots (`s/`). Once enough change files have piled up, they are compacted into
 * a snapshot of the whole local state.
 */
class SyncEngine(
    private val local: SyncLocalStore,
    private val store: SyncStore,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val parallelDownloads: Int = DEFAULT_PARALLEL_DOWNLOADS,
    private val compactAfterFiles: Int = DEFAULT_COMPACT_AFTER_FILES,
    private val snapshotPartRecords: Int = DEFAULT_SNAPSHOT_PART_RECORDS,
    private val clock: () -> Long = { appClock().nowMillis() },
) {
    // Each value is used as a window size, a threshold or a chunk size, so zero or less is
    // rejected before any sync runs.
    init {
        require(parallelDownloads >= 1) { "parallelDownloads must be at least 1" }
        require(compactAfterFiles >= 1) { "compactAfterFiles must be at least 1" }
        require(snapshotPartRecords >= 1) { "snapshotPartRecords must be at least 1" }
    }

    // Set by every pull and read by compaction. It is cleared after a snapshot is written, so
    // compaction returns early until another pull lists the folder again.
    private var lastListing: Listing? = null

    /** Whether the last pull met a file or index written in a format this version can't read. */
    var newerFormatSeen = false
        // Each pull resets this from the listing's unreadable-index flag, and it is then raised by
        // any newer-format change file or snapshot part.
        private set

    val deviceId: String get() = local.deviceId

    // Compaction runs after push, so the own-device seq it records includes the batch just
    // uploaded.
    suspend fun sync(onProgress: (SyncProgress) -> Unit = {}): SyncResult = withContext(dispatcher) {
        val pulled = pull(onProgress)
        val pushed = push()
        try {
            compact()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Compaction is best effort: a failure is only logged.
            AppLog.w(LOG_TAG, "compaction failed: ${e::class.simpleName}: ${e.message.orEmpty().take(120)}")
        }
        SyncResult(pulled, pushed, newerFormatSeen)
    }

    /**
     * Uploads the local changes as this device's next batch and marks them uploaded.
     * Returns how many changes were pushed.
     */
    suspend fun push(): Int = withContext(dispatcher) {
        // Reading the changes and reserving the seq share one transaction. When there are no
        // changes, push returns 0 and the stored seq is left as it was.
        val batch = local.transaction {
            val changes = local.changes().withDefaultAuthor(deviceId)
            if (changes.isEmpty) return@transaction null
            // Example: if the last pushed seq is 7, this batch is 8. Because the seq is stored
            // before the upload, a second push never reuses a number that may already be in the
            // folder.
            val seq = pushSeq() + 1
            // The seq is stored before the upload starts.
            local.putMeta(PUSH_SEQ, seq.toString())
            SyncBatch(deviceId, seq, changes)
        } ?: return@withContext 0
        store.put(batchPath(batch.deviceId, batch.seq), batch.encode())
        // Changes are marked uploaded only after the put returns. If the upload throws, they
        // remain in the change set and go out with the next batch.
        local.transaction { local.markUploaded(batch.changes) }
        batch.changes.size
    }

    fun resetForNewAccount() = local.resetForNewAccount()

    /**
     * Applies the snapshots that fill holes in other devices' change files, then the
     * pending change files in order. Returns how many records were applied.
     */
    suspend fun pull(onProgress: (SyncProgress) -> Unit = {}): Int = withContext(dispatcher) {
        // Paths that do not parse as `d/<device>/<seq>.json` are dropped here.
        val files = store.list(BATCH_PREFIX)
            .mapNotNull(::parseBatchPath)
        val indexes = readSnapshotIndexes()
        val listing = Listing(files, indexes)
        lastListing = listing
        newerFormatSeen = listing.snapshots.unreadable

        val progress = ProgressCounter(onProgress)
        // Example of the first total: one chosen snapshot of 3 parts, plus 5 change files past the
        // cursors it would set, gives 8.
        val chosen = chooseSnapshots(listing)
        // Change files still pending once the chosen snapshots are applied.
        val pendingIfChosenWork = listing.pendingFiles(chosen.pulledAfter())
        progress.start(chosen.sumOf { it.parts } + pendingIfChosenWork.size)

        var taken = 0
        for (snapshot in chosen) {
            // A snapshot is only applied while some device still has a hole.
            if (listing.holes().isEmpty()) {
                progress.skip(snapshot.parts)
                continue
            }
            taken += applySnapshot(snapshot, progress)
        }

        // Devices that still have a hole are not pulled incrementally.
        val blocked = listing.holes()
        // This uses the stored cursors, which now include any snapshots that were applied.
        val pending = listing.pendingFiles(::pulledSeq).filter { it.deviceId !in blocked }
        progress.retotal(pending.size)
        // A newer-format file stops the rest of its device's chain for this pull.
        val stopped = mutableSetOf<String>()
        prefetchInOrder(
            items = pending,
            skip = { it.deviceId in stopped },
            fetch = ::downloadBatch,
        ) { file, result ->
            val batch = when (result) {
                // A vanished file moves no cursor. A later file of the same device that is applied
                // still moves the cursor past it.
                Download.Missing -> null
                Download.NewerFormat -> {
                    newerFormatSeen = true
                    stopped += file.deviceId
                    null
                }
                is Download.Ready -> result.batch.takeUnless { file.deviceId in stopped }
            }
            if (batch != null) {
                // The merge, `finishBatch` and the cursor write share one transaction, so the
                // cursor only advances together with the records of that file.
                taken += local.transaction {
                    val applied = batch.changes.all().count(::merge)
                    local.finishBatch()
                    local.putMeta(PULLED_PREFIX + file.deviceId, file.seq.toString())
                    applied
                }
            }
            progress.step()
            // Returning true keeps the prefetch going. Only a snapshot part ends it early.
            true
        }
        taken
    }

    /**
     * Readable snapshot indexes, newest first, and whether any index could not be decoded.
     * Decoded indexes are cached in the local meta store.
     */
    private suspend fun readSnapshotIndexes(): SnapshotIndexes {
        var hasUnreadable = false
        val readable = ArrayList<SnapshotIndex>()
        // Only index paths are read here. The part files under `s/` are downloaded when a snapshot
        // is applied.
        store.list(SnapshotIndex.PREFIX).filter { SnapshotIndex.isIndexPath(it) }.forEach { path ->
            val cached = local.meta(INDEX_CACHE_PREFIX + path)
            // A cached index is used without downloading it. An index that is listed but cannot be
            // fetched is skipped without marking anything unreadable.
            val bytes = cached?.encodeToByteArray() ?: store.get(path) ?: return@forEach
            try {
                val index = decodeSnapshotIndex(bytes)
                // Only indexes that decode are cached, so an unreadable one is fetched and tried
                // again on every pull.
                if (cached == null) local.putMeta(INDEX_CACHE_PREFIX + path, bytes.decodeToString())
                readable += index
            } catch (_: UnsupportedSyncFormatException) {
                // Remembered so that holes are judged from the listed change files.
                hasUnreadable = true
            }
        }
        return SnapshotIndexes(
            readable.sortedByDescending { it.createdAt },
            hasUnreadable,
        )
    }

    /**
     * Other devices with a seq between what was pulled and what the snapshots cover (or,
     * when an index is unreadable, their highest listed seq) that has no change file.
     */
    private fun Listing.holes(
        pulled: (String) -> Long = this@SyncEngine::pulledSeq,
    ): Set<String> {
        // `reach` is the highest seq of each device covered by any readable snapshot.
        val reach = HashMap<String, Long>()
        snapshots.readable.forEach { snapshot ->
            snapshot.covers.forEach { (device, seq) ->
                reach[device] = maxOf(reach[device] ?: 0L, seq)
            }
        }
        // Example: with an unreadable index and listed files 1, 2 and 4 of device B, reach for B
        // becomes 4. A cursor of 1 then leaves seq 3 missing, so B has a hole.
        if (snapshots.unreadable) {
            seqsByDevice.forEach { (device, seqs) ->
                reach[device] = maxOf(reach[device] ?: 0L, seqs.max())
            }
        }
        // Example: a snapshot covers B up to 10, B's cursor is 5, and files 7 to 12 are listed.
        // Seq 6 is missing, so B is returned. The own device is never a hole.
        return reach
            .filter { (device, upTo) ->
                device != deviceId && missingIn(device, pulled(device), upTo)
            }.keys
    }

    /** Whether some seq in ([after], [upTo]] has no change file of [device] in the listing. */
    private fun Listing.missingIn(device: String, after: Long, upTo: Long): Boolean =
        ((after + 1)..upTo).any { it !in (seqsByDevice[device] ?: emptySet()) }

    /**
     * The snapshots, in listing order, that fill a hole once the snapshots chosen before
     * them are taken into account.
     */
    private fun chooseSnapshots(listing: Listing): List<SnapshotIndex> {
        // Snapshots are examined newest first. `pulled` simulates the cursors as they would be
        // after the snapshots chosen so far, and the stored cursors are not touched.
        val chosen = ArrayList<SnapshotIndex>()
        val pulled = HashMap<String, Long>()
        fun pulledNow(device: String) = pulled[device] ?: pulledSeq(device)
        listing.snapshots.readable.forEach { snapshot ->
            val fills = snapshot.covers.any { (device, seq) ->
                device != deviceId && device in listing.holes(::pulledNow) &&
                    listing.missingIn(device, pulledNow(device), seq)
            }
            // Example: the newest snapshot covers B up to 10, B's cursor is 5 and seq 6 has no
            // file, so it is chosen and B's simulated cursor becomes 10. An older snapshot
            // covering B only up to 8 then fills nothing and is passed over.
            if (fills) {
                chosen += snapshot
                snapshot.covers.forEach { (device, seq) ->
                    pulled[device] = maxOf(pulledNow(device), seq)
                }
            }
        }
        return chosen
    }

    /** The pull cursor of each device once these snapshots are applied. */
    private fun List<SnapshotIndex>.pulledAfter(): (String) -> Long {
        val reach = HashMap<String, Long>()
        forEach { snapshot ->
            snapshot.covers.forEach { (device, seq) ->
                reach[device] = maxOf(reach[device] ?: 0, seq)
            }
        }
        // A cursor never moves backward: the stored cursor is kept when it is past every chosen
        // snapshot's cover.
        return { device -> maxOf(pulledSeq(device), reach[device] ?: 0L) }
    }

    /** Other devices' change files past the cursor given by [pulled], in seq order per device. */
    private fun Listing.pendingFiles(pulled: (String) -> Long): List<BatchFile> =
        files.filter { it.deviceId != deviceId }
            .groupBy(BatchFile::deviceId)
            .flatMap { (device, deviceFiles) ->
                val seen = pulled(device)
                // Own files are excluded, since this device wrote them. Devices appear in the
                // order their first file was listed.
                deviceFiles.filter { it.seq > seen }.sortedBy { it.seq }
            }

    /**
     * Merges the parts of [snapshot] in order. The pull cursors move to its covers only
     * when every part was applied. Returns how many records were applied.
     */
    private suspend fun applySnapshot(snapshot: SnapshotIndex, progress: ProgressCounter): Int {
        // Each part is merged in its own transaction. Records from the parts before a failed part
        // stay applied even though the cursors do not move.
        var taken = 0
        var complete = true
        var stepped = 0
        prefetchInOrder(
            items = (1..snapshot.parts).toList(),
            skip = { false },
            fetch = { download(snapshot.partPath(it)) },
        ) { _, result ->
            // A missing or unreadable part stops the snapshot.
            if (result !is Download.Ready) {
                if (result == Download.NewerFormat) newerFormatSeen = true
                complete = false
                // Returning false makes the prefetch cancel the downloads still in flight.
                return@prefetchInOrder false
            }
            taken += local.transaction {
                val applied = result.batch.changes.all().count(::merge)
                local.finishBatch()
                applied
            }
            progress.step()
            stepped++
            true
        }
        // Parts that were not applied no longer count toward the total.
        progress.skip(snapshot.parts - stepped)
        if (!complete) return taken
        // Cursors only move forward and never for the own device. Leaving them in place after an
        // incomplete snapshot keeps that device's hole, so its change files stay blocked.
        local.transaction {
            snapshot.covers.forEach { (device, seq) ->
                if (device != deviceId && seq > pulledSeq(device)) {
                    local.putMeta(PULLED_PREFIX + device, seq.toString())
                }
            }
        }
        return taken
    }

    private suspend fun downloadBatch(file: BatchFile): Download = download(file.path)

    /** Downloads and decodes one batch file. */
    private suspend fun download(path: String): Download {
        // A file that the store returns no bytes for counts as missing. Only the format exception
        // is turned into a result, and any other decode error propagates.
        val bytes = store.get(path) ?: return Download.Missing
        return try {
            Download.Ready(decodeSyncBatch(bytes))
        } catch (_: UnsupportedSyncFormatException) {
            Download.NewerFormat
        }
    }

    /**
     * Fetches up to [parallelDownloads] items ahead and hands each result to [consume] in
     * list order. Items for which [skip] holds are not consumed; once [consume] returns
     * false, the remaining items are dropped.
     */
    private suspend fun <T, R> prefetchInOrder(
        items: List<T>,
        skip: (T) -> Boolean,
        fetch: suspend (T) -> R,
        consume: (T, R) -> Boolean,
    ) {
        // `coroutineScope` makes sure every started fetch has finished or been cancelled before
        // this returns. A fetch that throws surfaces at its `await` and cancels the rest.
        coroutineScope {
            val inFlight = ArrayDeque<Pair<T, Deferred<R>>>()
            var next = 0
            fun refill() {
                // Example: with 6 parallel downloads and 10 items, 6 fetches start. After each one
                // is consumed, the next item is started. Skipped items take no slot and are never
                // fetched.
                while (inFlight.size < parallelDownloads && next < items.size) {
                    val item = items[next++]
                    if (!skip(item)) inFlight.addLast(item to async { fetch(item) })
                }
            }
            refill()
            while (inFlight.isNotEmpty()) {
                val (item, result) = inFlight.removeFirst()
                // `skip` is checked again here because the caller's stop set can grow after an
                // item was queued. A fetch that is now unwanted is cancelled rather than awaited.
                if (skip(item)) {
                    result.cancel()
                } else if (!consume(item, result.await())) {
                    // Items never queued are simply not fetched.
                    inFlight.forEach { it.second.cancel() }
                    break
                }
                refill()
            }
        }
    }

    /**
     * Once the last listing holds at least [compactAfterFiles] change files, writes a
     * snapshot of the whole local state and then deletes the snapshots and change files
     * it covers.
     */
    private suspend fun compact() {
        val listing = lastListing ?: return
        val readableSnapshots = listing.snapshots.readable
        // Devices come both from the listed change files and from the covers of readable
        // snapshots, so a peer whose files were already compacted away still has its cursor
        // recorded.
        val devices = listing.files.map(BatchFile::deviceId).toSet() + readableSnapshots.flatMap { it.covers.keys }
        // What this device holds of every device: pulled seqs for peers, the pushed seq for itself.
        val covers = buildMap {
            devices.forEach { device ->
                if (device != deviceId) {
                    val seq = pulledSeq(device)
                    // A cursor of 0 means nothing was pulled from that device, so it is left out
                    // of the covers.
                    if (seq > 0) put(device, seq)
                }
            }
            val ownSeq = pushSeq()
            if (ownSeq > 0) put(deviceId, ownSeq)
        }
        // With no covers, nothing is written.
        if (covers.isEmpty()) return

        // The count includes this device's own change files. With the default of 30, compaction
        // starts at the 30th listed file.
        if (listing.files.size < compactAfterFiles) return
        val snapshot = local.transaction { local.snapshot() }.withDefaultAuthor(deviceId)
        // Example: 4,500 records with 2,000 per part give parts of 2,000, 2,000 and 500.
        val parts = snapshot.chunked(snapshotPartRecords)
        val index = SnapshotIndex(deviceId, clock(), parts.size, covers)
        // The parts go up before the index that points at them.
        parallel(parts.indices.toList()) { part ->
            store.put(index.partPath(part + 1), SyncBatch(deviceId, part + 1L, parts[part]).encode())
        }
        // `parallel` returns only after every part upload has finished, so the index never points
        // at a part that is not yet there.
        store.put(index.path, index.encode())
        // The new index is cached so the next pull does not download it.
        local.putMeta(INDEX_CACHE_PREFIX + index.path, index.encode().decodeToString())
        lastListing = null

        val allSnapshots = store.list(SnapshotIndex.PREFIX)
        // The superseded ones are the readable indexes from the last listing that the new index
        // reports as included.
        val supersededIndexes = readableSnapshots.filter { it.path != index.path && index.includes(it) }
        val supersededFolders = supersededIndexes.map { SnapshotIndex.partsFolder(it.path) }
        // These are the parts folders of every index listed now, the new one and the superseded
        // ones included.
        val preexisting = allSnapshots.filter { SnapshotIndex.isIndexPath(it) }
            .map { SnapshotIndex.partsFolder(it) }
            .toSet()
        val ownFolderPrefix = SnapshotIndex.PREFIX + deviceId + "/"
        // Own part files that no index points at.
        val orphanedOwnParts = allSnapshots.filter { path ->
            path.startsWith(ownFolderPrefix) &&
                !SnapshotIndex.isIndexPath(path) &&
                preexisting.none(path::startsWith)
        }
        // Superseded indexes go before their parts.
        parallel(supersededIndexes.map(SnapshotIndex::path)) { store.delete(it) }
        val obsolete = allSnapshots.filter { path -> supersededFolders.any(path::startsWith) } +
            orphanedOwnParts
        parallel(obsolete) { store.delete(it) }

        // Change files the new snapshot covers.
        val covered = store.list(BATCH_PREFIX)
            .mapNotNull(::parseBatchPath)
            .filter { it.seq <= (covers[it.deviceId] ?: 0L) }
        parallel(covered.map(BatchFile::path)) { store.delete(it) }
        AppLog.i(
            LOG_TAG,
            "compacted: snapshot of ${parts.sumOf { it.size }} rows in ${parts.size} part(s), " +
                "removed ${covered.size} change file(s) and ${supersededIndexes.size} snapshot(s)",
        )
    }

    /** Runs [action] on [items], at most [parallelDownloads] at a time. */
    private suspend fun <T> parallel(items: List<T>, action: suspend (T) -> Unit) {
        // Each window must finish before the next one starts. A failing action cancels the rest of
        // its window and propagates out.
        items.chunked(parallelDownloads).forEach { window ->
            coroutineScope {
                window.forEach { item -> launch { action(item) } }
            }
        }
    }

    /** True when [remote] was applied. */
    private fun merge(remote: SyncRecord): Boolean {
        val current = local.find(remote)
        // The existing record is kept when the remote one does not win. The `false` result keeps
        // it out of the applied count.
        if (current != null && !remote.wins(current)) return false
        local.apply(remote)
        return true
    }

    /** The later update wins; ties go to the greater device id. */
    private fun SyncRecord.wins(current: SyncRecord): Boolean =
        if (updatedAt != current.updatedAt) {
            // Example on a tie: a remote id of "b" beats a current id of "a". Equal ids are not
            // greater, so the local record stays. A null remote id compares as "", and a null
            // current id compares as this device's id.
            updatedAt > current.updatedAt
        } else {
            (deviceId ?: "") > (current.deviceId ?: this@SyncEngine.deviceId)
        }

    // A missing or non-numeric value reads as 0, which means nothing has been pulled from that
    // device.
    private fun pulledSeq(device: String): Long = local.meta(PULLED_PREFIX + device)?.toLongOrNull() ?: 0L

    /** Seq of the last batch this device pushed. */
    private fun pushSeq(): Long = local.meta(PUSH_SEQ)?.toLongOrNull() ?: 0L

    /** Parses `d/<device>/<seq>.json`; any other path yields null. */
    private fun parseBatchPath(path: String): BatchFile? {
        if (!path.startsWith(BATCH_PREFIX)) return null
        val parts = path.removePrefix(BATCH_PREFIX).split('/')
        if (parts.size != 2 || !parts[1].endsWith(BATCH_SUFFIX)) return null
        // Example: `d/B/0000000012.json` gives device B and seq 12. Deeper paths, other suffixes
        // and non-numeric names give null.
        val seq = parts[1].removeSuffix(BATCH_SUFFIX).toLongOrNull() ?: return null
        return BatchFile(path, deviceId = parts[0], seq = seq)
    }

    /** One pull's view of the sync folder. */
    private class Listing(val files: List<BatchFile>, val snapshots: SnapshotIndexes) {
        /**
         * Seqs are kept in sets for the lookups in `missingIn`.
         */
        val seqsByDevice: Map<String, Set<Long>> =
            files.groupBy(BatchFile::deviceId).mapValues { (_, deviceFiles) -> deviceFiles.mapTo(HashSet(), BatchFile::seq) }
    }
    private class SnapshotIndexes(val readable: List<SnapshotIndex>, val unreadable: Boolean)

    /** Outcome of downloading one file. */
    private sealed interface Download {
        /** Written in a format this version can't read. */
        data object NewerFormat : Download
        /** The file is no longer in the folder. */
        data object Missing : Download
        class Ready(val batch: SyncBatch) : Download
    }

    private class BatchFile(val path: String, val deviceId: String, val seq: Long)

    /** Reports pull progress as done and total units: change files and snapshot parts. */
    private class ProgressCounter(private val onProgress: (SyncProgress) -> Unit) {
        /**
         * `done` counts applied steps, and `total` can shrink through `skip` and `retotal`.
         */
        private var done = 0
        private var total = 0

        fun start(total: Int) {
            this.total = total
            if (total > 0) onProgress(SyncProgress(0, total))
        }

        fun step() {
            done++
            onProgress(SyncProgress(done, max(total, done)))
        }

        fun skip(count: Int) {
            if (count > 0) total -= count
        }

        fun retotal(remaining: Int) {
            // Reports once if the pull had nothing counted so far.
            val initial = total == 0
            // Example: 3 steps done during snapshots and 4 files remaining give a total of 7.
            total = done + remaining
            if (initial && total > 0) onProgress(SyncProgress(done, total))
        }
    }

    companion object {
        const val DEFAULT_PARALLEL_DOWNLOADS = 6
        const val DEFAULT_COMPACT_AFTER_FILES = 30
        const val DEFAULT_SNAPSHOT_PART_RECORDS = 2_000
        private const val LOG_TAG = "Aprenzo/Sync"
        /**
         * These are keys in the local meta store. `pulled:` and `snapshot:` are followed by a
         * device id and an index path respectively.
         */
        private const val PUSH_SEQ = "push_seq"
        private const val PULLED_PREFIX = "pulled:"
        private const val INDEX_CACHE_PREFIX = "snapshot:"
        private const val BATCH_PREFIX = "d/"
        private const val BATCH_SUFFIX = ".json"

        /** Path of a device's batch file, with the seq zero-padded to 10 digits. */
        fun batchPath(deviceId: String, seq: Long): String =
            BATCH_PREFIX + deviceId + "/" + seq.toString().padStart(10, '0') + BATCH_SUFFIX
    }
}
