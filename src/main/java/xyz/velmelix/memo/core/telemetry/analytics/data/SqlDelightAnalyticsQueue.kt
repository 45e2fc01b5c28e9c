/*
 * Stores analytics events in the database's analytics table and reads them back in batches. add
 * encodes the properties to one string with AnalyticsJson. oldest decodes rows into QueuedEvent
 * values through toQueuedEvent. removeUpTo and clear delete rows, and size counts them.
 */
package xyz.velmelix.memo.core.telemetry.analytics.data

import xyz.velmelix.memo.core.telemetry.analytics.AnalyticsQueue
import xyz.velmelix.memo.core.telemetry.analytics.QueuedEvent
import xyz.velmelix.memo.training.db.AnalyticsEventEntity
import xyz.velmelix.memo.training.db.MemoDatabase

/**
 * SQLDelight-backed [AnalyticsQueue]. All queue state lives in the analytics table of the
 * [MemoDatabase].
 *
 * `add` inserts and then trims the queue to the newest [keep] rows as two statements in one
 * transaction, so the trim is applied atomically with the insert.
 */
internal class SqlDelightAnalyticsQueue(private val database: MemoDatabase) : AnalyticsQueue {

    /**
     * This is a getter rather than a stored field, so every use asks the database for its queries
     * object.
     */
    private val queries get() = database.analyticsQueries

    override fun add(name: String, properties: Map<String, String>, atMillis: Long, keep: Int) {
        database.transaction {
            queries.insertAnalyticsEvent(
                name = name,
                properties = AnalyticsJson.encodeProperties(properties),
                occurredAt = atMillis,
            )
            // The trim runs after the insert in the same transaction, so the new row is counted
            // when deciding what to keep.
            queries.trimAnalyticsEvents(keep = keep.toLong())
        }
    }

    override fun oldest(limit: Int): List<QueuedEvent> =
        queries.selectOldestAnalyticsEvents(count = limit.toLong())
            .executeAsList()
            .map { it.toQueuedEvent() }

    override fun removeUpTo(id: Long) {
        queries.deleteAnalyticsEventsUpTo(id = id)
    }

    override fun clear() {
        queries.deleteAllAnalyticsEvents()
    }

    override fun size(): Int = queries.countAnalyticsEvents().executeAsOne().toInt()
}

/**
 * Decodes the properties string that add wrote, turning the stored row back into the queue's
 * model.
 */
internal fun AnalyticsEventEntity.toQueuedEvent(): QueuedEvent = QueuedEvent(
    id = id,
    name = name,
    properties = AnalyticsJson.decodeProperties(properties),
    atMillis = occurredAt,
)
