/*
 * Declares a listener for live changes and the retry backoff. For example, 0 failures wait 1s, 1
 * waits 2s and 3 wait 8s. From 9 failures on, the 300s cap applies. Capping the shift at 16 keeps
 * the Long from overflowing.
 */
package xyz.velmelix.memo.sync

interface LiveChannel {
    suspend fun listen(onOpen: suspend () -> Unit, onChanged: suspend () -> Unit)
}

/** Upper bound for the live retry delay. */
private const val LIVE_RETRY_MAX_MILLIS = 300_000L

/** Backoff delay after [failures] consecutive failures: 1s, then doubling from 2s, capped. */
fun liveRetryDelayMillis(failures: Int): Long =
    if (failures <= 0) 1_000L
    else minOf(LIVE_RETRY_MAX_MILLIS, 2_000L shl minOf(failures - 1, 16))
