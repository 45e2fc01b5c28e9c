/*
 * Keeps return records and seen-notice start days in two maps keyed by set id, plus one simulated
 * timestamp shared by all sets. Saving null deletes a record; seen entries are only overwritten,
 * never removed.
 */
package xyz.velmelix.memo.training.learning.returning

/** [ReturnStore] kept in memory; nothing outlives the process. */
class InMemoryReturnStore : ReturnStore {
    private val records = mutableMapOf<String, ReturnRecord>()
    private val seen = mutableMapOf<String, Long>()
    override var simulatedSinceMillis: Long? = null

    override fun load(setId: String): ReturnRecord? = records[setId]

    override fun save(
        setId: String,
        record: ReturnRecord?,
    ) {
        if (record == null) {
            records.remove(setId)
        } else {
            records[setId] = record
        }
    }

    override fun noticeSeen(setId: String): Long? = seen[setId]

    override fun markNoticeSeen(
        setId: String,
        startDay: Long,
    ) {
        seen[setId] = startDay
    }
}
