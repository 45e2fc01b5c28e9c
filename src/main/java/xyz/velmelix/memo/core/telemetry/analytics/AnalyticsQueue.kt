/*
 * Event backlog: callers fetch with oldest, send, then call removeUpTo with the last sent id,
 * while add trims the backlog to keep entries.
 */
package xyz.velmelix.memo.core.telemetry.analytics

/** Queue of analytics events awaiting send. */
public interface AnalyticsQueue {
    public fun add(name: String, properties: Map<String, String>, atMillis: Long, keep: Int)

    public fun oldest(limit: Int): List<QueuedEvent>

    public fun removeUpTo(id: Long)

    public fun clear()

    public fun size(): Int
}
