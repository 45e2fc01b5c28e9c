/*
 * Invokes a suspending action on a single item of parallel sync work.
 */
package xyz.velmelix.memo.sync

/** Runs [action] on one item of a parallel sync. */
internal suspend fun <T> runParallelItem(action: suspend (T) -> Unit, item: T) {
    action(item)
}
