/*
 * Starts an async child for every item before awaiting any, so they overlap, then awaits each in
 * list order; a failure rethrows from its await.
 */
package xyz.velmelix.memo.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Runs [action] on every item of [window] concurrently on this scope and waits for all of them; a failure
 * propagates out. */
internal suspend fun <T> CoroutineScope.awaitWindow(window: List<T>, action: suspend (T) -> Unit) {
    val jobs = window.map { async { runParallelItem(action, it) } }
    jobs.forEach { it.await() }
}
