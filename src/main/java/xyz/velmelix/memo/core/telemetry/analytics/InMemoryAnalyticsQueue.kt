/*
 * Holds events in insertion order, with ids from a counter that only grows, so list order matches
 * id order.
 */
package xyz.velmelix.memo.core.telemetry.analytics

/** In-memory queue: oldest-first fetch, drops the oldest past the keep limit. */
internal class InMemoryAnalyticsQueue : AnalyticsQueue {
    private val events = mutableListOf<QueuedEvent>()
    private var nextId = 1L

    override fun add(name: String, properties: Map<String, String>, atMillis: Long, keep: Int) {
        events += QueuedEvent(nextId++, name, properties, atMillis)
        // Evicts from the front: with keep 3, a fourth add drops the first event.
        while (events.size > keep) events.removeAt(0)
    }

    override fun oldest(limit: Int): List<QueuedEvent> = events.take(limit)

    override fun removeUpTo(id: Long) {
        // Matches by id, not position, so evicted ids cause no error.
        events.removeAll { it.id <= id }
    }

    override fun clear() = events.clear()

    override fun size(): Int = events.size
}
