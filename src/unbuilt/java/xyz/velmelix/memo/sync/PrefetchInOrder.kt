/*
 * Keeps a sliding window of in-flight downloads ahead of the consumer. A deque holds item and
 * deferred pairs in list order and is refilled after each consumed item, so downloads overlap
 * while consume still sees items in sequence.
 */
package xyz.velmelix.memo.sync

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Walks [items] downloading up to [parallelDownloads] ahead while handing them to [consume] in strict list
 * order. [skip] items pass through without a download; a false from [consume] stops the walk and cancels
 * anything still downloading ahead. */
internal suspend fun <T : Any, R : Any> SyncEngine.prefetchInOrder(
    items: List<T>,
    skip: (T) -> Boolean,
    fetch: suspend (T) -> R?,
    consume: (T, R?) -> Boolean,
): Unit = coroutineScope {
    val ahead = ArrayDeque<Pair<T, Deferred<R?>?>>()
    var next = 0
    fun downloadAhead() {
        // Skipped items still take a window slot. With parallelDownloads 3, items 0 to 2 start
        // first, and item 3 starts once item 0 is consumed.
        while (ahead.size < parallelDownloads && next < items.size) {
            val item = items[next++]
            ahead.addLast(item to if (skip(item)) null else async { fetch(item) })
        }
    }
    downloadAhead()
    while (ahead.isNotEmpty()) {
        val (item, deferred) = ahead.removeFirst()
        if (!consume(item, deferred?.await())) {
            // Cancelling the downloads still ahead lets coroutineScope return without waiting for
            // them.
            ahead.forEach { (_, d) -> d?.cancel() }
            break
        }
        downloadAhead()
    }
}
